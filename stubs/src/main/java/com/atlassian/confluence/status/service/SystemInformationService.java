// Stand-in for the host type com.atlassian.confluence.status.service.SystemInformationService: facts about this
// Confluence (development mode from the system property atlassian.dev.mode, the support entitlement number from the
// setting standin.sen) and its usage, counted from the in-memory site.
package com.atlassian.confluence.status.service;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.status.service.systeminfo.ConfluenceInfo;
import com.atlassian.confluence.status.service.systeminfo.UsageInfo;
import standin.HostService;
import standin.Settings;
import standin.Site;

@HostService({"systemInformationService"})
public class SystemInformationService {
    private final Site site;

    public SystemInformationService(Site site) { this.site = site; }

    public ConfluenceInfo getConfluenceInfo() {
        return new ConfluenceInfo(Boolean.getBoolean("atlassian.dev.mode"), Settings.current().get("standin.sen", null));
    }

    /** Spaces; current pages and blog posts (latest versions); every stored content entity, all versions. */
    public UsageInfo getUsageInfo() {
        int current = (int) site.all(AbstractPage.class).stream().filter(p -> p.isLatestVersion() && p.isCurrent()).count();
        return new UsageInfo(site.spaces().size(), current, site.all(ContentEntityObject.class).size());
    }
}
