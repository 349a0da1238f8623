// Stand-in for the host type com.atlassian.confluence.search.v2.lucene.SearchIndex: the search indexes.
package com.atlassian.confluence.search.v2.lucene;

public enum SearchIndex {
    CONTENT, CHANGE
}
