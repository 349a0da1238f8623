// Stand-in for the host type com.atlassian.confluence.search.ConfluenceIndexer: the stand-in search
// (com.atlassian.confluence.search.v2.SearchManager) reads the live content, so there is no index to bring up to date;
// indexing a content runs the plug-ins' index extractors on it, as Confluence's indexing does.
package com.atlassian.confluence.search;

import com.atlassian.confluence.core.ContentEntityObject;
import standin.HostService;

@HostService({"indexer", "confluenceIndexer"})
public class ConfluenceIndexer {
    private final com.atlassian.confluence.search.v2.SearchManager searchManager;

    public ConfluenceIndexer(com.atlassian.confluence.search.v2.SearchManager searchManager) { this.searchManager = searchManager; }

    public void reIndex(ContentEntityObject content) { searchManager.extract(content); }

    public void index(ContentEntityObject content) { searchManager.extract(content); }
}
