// Stand-in for the host type com.atlassian.confluence.api.model.search.SearchOptions: how a CQL search runs
// (the defaults only).
package com.atlassian.confluence.api.model.search;

public class SearchOptions {
    private SearchOptions() { }

    public static SearchOptions buildDefault() { return new SearchOptions(); }
}
