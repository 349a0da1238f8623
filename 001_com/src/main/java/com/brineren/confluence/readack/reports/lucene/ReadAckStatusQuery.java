/*
 * Search query for one status string; ReadAckStatusQueryMapper matches it as an exact Lucene term
 * in the field returned by getFieldName.
 */
package com.brineren.confluence.readack.reports.lucene;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Collections;
import java.util.List;

public class ReadAckStatusQuery implements SearchQuery {

    private String status;

    public ReadAckStatusQuery(String status) {
        this.status = status;
    }

    public String getKey() {
    	return "readAckStatus";
    }

    public List getParameters() {     	
        return Collections.singletonList(status);
    }

    public String getStatus() {
        return status;
    }
    
    /**
     * Returns the same text as getKey, but the mapper reads this method for the field name, not
     * getKey.
     */
    public String getFieldName() {
    	return "readAckStatus";
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReadAckStatusQuery that = (ReadAckStatusQuery) o;

        // Equal when both statuses are null, consistent with hashCode returning 0 for null.
        return status != null ? status.equals(that.status) : that.status == null;
    }

    @Override
    public int hashCode() {
        return status != null ? status.hashCode() : 0;
    }
}
