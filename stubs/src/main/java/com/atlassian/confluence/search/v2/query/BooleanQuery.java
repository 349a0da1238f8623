// Stand-in for the host type com.atlassian.confluence.search.v2.query.BooleanQuery: documents that match all
// "must" queries, at least one "should" query (when there are any) and none of the "must not" queries.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class BooleanQuery implements SearchQuery {

    private final List<SearchQuery> mustQueries;
    private final List<SearchQuery> shouldQueries;
    private final List<SearchQuery> mustNotQueries;

    public BooleanQuery(Collection<? extends SearchQuery> must, Collection<? extends SearchQuery> should,
                        Collection<? extends SearchQuery> mustNot) {
        this.mustQueries = must == null ? Collections.emptyList() : new ArrayList<>(must);
        this.shouldQueries = should == null ? Collections.emptyList() : new ArrayList<>(should);
        this.mustNotQueries = mustNot == null ? Collections.emptyList() : new ArrayList<>(mustNot);
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<SearchQuery> getMustQueries() {
        return mustQueries;
    }

    public List<SearchQuery> getShouldQueries() {
        return shouldQueries;
    }

    public List<SearchQuery> getMustNotQueries() {
        return mustNotQueries;
    }

    @Override
    public String getKey() {
        return "boolean";
    }

    /**
     * This builder offers only addMust, so should and must-not clauses can be set only through the
     * constructor. The library's builder also has addShould and addMustNot.
     */
    public static class Builder {
        private final List<SearchQuery> must = new ArrayList<>();
        private final List<SearchQuery> should = new ArrayList<>();
        private final List<SearchQuery> mustNot = new ArrayList<>();

        public Builder addMust(SearchQuery query) {
            must.add(query);
            return this;
        }

        public BooleanQuery build() {
            return new BooleanQuery(must, should, mustNot);
        }
    }
}
