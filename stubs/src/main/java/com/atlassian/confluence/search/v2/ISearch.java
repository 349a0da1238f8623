// Stand-in for the host type com.atlassian.confluence.search.v2.ISearch: a query with its sort and the window of
// results wanted.
package com.atlassian.confluence.search.v2;

public interface ISearch {
    SearchQuery getQuery();

    SearchSort getSort();

    int getStartOffset();

    int getLimit();
}
