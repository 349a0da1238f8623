// Stand-in for the host type com.atlassian.confluence.search.v2.query.InSpaceQuery: content of the space.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.List;

public class InSpaceQuery implements SearchQuery {
    private final String spaceKey;

    /** Several spaces: content of any of them (empty when no space is given). */
    private java.util.Set<String> spaceKeys;

    public InSpaceQuery(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public InSpaceQuery(java.util.Set<String> spaceKeys) {
        this.spaceKey = null;
        this.spaceKeys = spaceKeys;
    }

    public String getKey() { return "inSpace"; }

    public List getParameters() { return spaceKeys != null ? new java.util.ArrayList<>(spaceKeys) : List.of(spaceKey); }

    public SearchQuery expand() {
        if (spaceKeys == null) return new TermQuery("spacekey", spaceKey);
        java.util.Set<SearchQuery> any = new java.util.HashSet<>();
        for (String key : spaceKeys) any.add(new TermQuery("spacekey", key));
        return new BooleanQuery(null, any, null);
    }
}
