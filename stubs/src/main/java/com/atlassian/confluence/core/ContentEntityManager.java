// Stand-in for the host type com.atlassian.confluence.core.ContentEntityManager: finds any content by id.
package com.atlassian.confluence.core;

import standin.HostService;
import standin.Site;

@HostService({"contentEntityManager"})
public class ContentEntityManager {
    private final Site site;

    public ContentEntityManager(Site site) { this.site = site; }

    public ContentEntityObject getById(long id) { return site.get(id); }
}
