// Stand-in for the host type com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchQueryWrapper:
// the search query that a CQL field handler builds for a clause.
package com.atlassian.confluence.plugins.cql.spi.v2searchhelpers;

import com.atlassian.confluence.search.v2.SearchQuery;

public class V2SearchQueryWrapper {

    private final SearchQuery query;

    public V2SearchQueryWrapper(SearchQuery query) {
        this.query = query;
    }

    public SearchQuery getQuery() {
        return query;
    }
}
