// Stand-in for the host type com.atlassian.confluence.search.ConfluenceIndexer: the stand-in search
// (com.atlassian.confluence.search.v2.SearchManager) reads the live content, so there is no index to bring up to date.
package com.atlassian.confluence.search;

import com.atlassian.confluence.core.ContentEntityObject;
import standin.HostService;

@HostService({"indexer", "confluenceIndexer"})
public class ConfluenceIndexer {
    public void reIndex(ContentEntityObject content) { }

    public void index(ContentEntityObject content) { }
}
