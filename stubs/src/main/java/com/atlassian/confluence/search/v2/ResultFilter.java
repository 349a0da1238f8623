// Stand-in for the host type com.atlassian.confluence.search.v2.ResultFilter: drops results after the search.
package com.atlassian.confluence.search.v2;

public interface ResultFilter {
    String getKey();
}
