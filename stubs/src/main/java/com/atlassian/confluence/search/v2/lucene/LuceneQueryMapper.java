// Stand-in for the host type com.atlassian.confluence.search.v2.lucene.LuceneQueryMapper: turns a plug-in's search
// query into a Lucene query (registered as a lucene-query-mapper module).
package com.atlassian.confluence.search.v2.lucene;

import com.atlassian.confluence.search.v2.SearchQuery;

public interface LuceneQueryMapper<Q extends SearchQuery> {
    org.apache.lucene.search.Query convertToLuceneQuery(Q searchQuery);
}
