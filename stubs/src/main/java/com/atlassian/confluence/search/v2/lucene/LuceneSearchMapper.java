// Stand-in for the host service searchMapper (com.atlassian.confluence.search.v2.lucene.LuceneSearchMapper): the
// host's mapping of search queries to Lucene; the stand-in search answers queries itself (see SearchManager).
package com.atlassian.confluence.search.v2.lucene;

@standin.HostService({"searchMapper"})
public class LuceneSearchMapper {
}
