// Stand-in for the host type com.atlassian.confluence.core.ContentEntityManager: finds any content by id.
package com.atlassian.confluence.core;

import standin.HostService;
import standin.Site;

@HostService({"contentEntityManager"})
public class ContentEntityManager {
    private final Site site;

    public ContentEntityManager(Site site) { this.site = site; }

    public ContentEntityObject getById(long id) { return site.get(id); }

    /** Every version of the content, newest first. */
    public java.util.List<VersionHistorySummary> getVersionHistorySummaries(ContentEntityObject content) {
        ContentEntityObject latest = content.getLatestVersion();
        return java.util.stream.Stream.concat(java.util.stream.Stream.of(latest),
                        site.all(ContentEntityObject.class).stream().filter(c -> c.getOriginalVersion() == latest))
                .sorted(java.util.Comparator.comparingInt(ContentEntityObject::getVersion).reversed())
                .map(VersionHistorySummary::new).collect(java.util.stream.Collectors.toList());
    }
}
