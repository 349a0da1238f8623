// Stand-in for the host type com.atlassian.crowd.search.query.entity.UserQuery: a search for users (a page of
// the results).
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.embedded.api.SearchRestriction;

public class UserQuery<T> {
    private final Class<T> returnType;
    private final SearchRestriction searchRestriction;
    private final int startIndex;
    private final int maxResults;

    public UserQuery(Class<T> returnType, SearchRestriction searchRestriction, int startIndex, int maxResults) {
        this.returnType = returnType;
        this.searchRestriction = searchRestriction;
        this.startIndex = startIndex;
        this.maxResults = maxResults;
    }

    public Class<T> getReturnType() { return returnType; }

    public SearchRestriction getSearchRestriction() { return searchRestriction; }

    public int getStartIndex() { return startIndex; }

    public int getMaxResults() { return maxResults; }
}
