/*
 * Builds a search over the content index only, with the given query, sort, start offset and result
 * limit. The remaining constructor argument is passed as null.
 */
package com.brineren.confluence.analytics;

import com.atlassian.confluence.search.v2.AbstractSearch;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.lucene.SearchIndex;

import java.util.EnumSet;

public class ComalaSearch extends AbstractSearch 
{
	public ComalaSearch(SearchQuery query, SearchSort sort, int startOffset, int limit) {
        super(EnumSet.of(SearchIndex.CONTENT), query, sort, null, startOffset, limit);
    }
}
