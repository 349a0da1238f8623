// Stand-in for the host type com.atlassian.confluence.search.v2.SearchFilter: narrows results without scoring.
package com.atlassian.confluence.search.v2;

public interface SearchFilter {
    String getKey();
}
