/*
 * Shared sort instances that order search results by the "readAckStatus" key, in the direction
 * each one passes to AbstractSort.
 */
package com.brineren.confluence.readack.reports.lucene;

import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.AbstractSort;

public class ReadAckStatusSort extends AbstractSort {
	
    public static final String KEY = "readAckStatus";    	
    
    public static final ReadAckStatusSort ASCENDING = new ReadAckStatusSort(SearchSort.Order.ASCENDING);
    public static final ReadAckStatusSort DESCENDING = new ReadAckStatusSort(SearchSort.Order.DESCENDING);
    /**
     * DEFAULT is the same instance as DESCENDING, so descending order applies when a caller picks
     * the default.
     */
    public static final ReadAckStatusSort DEFAULT = DESCENDING;
    
    public ReadAckStatusSort(SearchSort.Order order) {
        super(KEY, order);    		    
    }
}
