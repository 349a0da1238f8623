/*
 * Looks up the users who contributed to a page's current version, either from a given version
 * history summary or by page ID, and can turn them into usernames. Each lookup first checks the
 * Confluence build number. Below the 6.0 build, or when the number cannot be parsed, the
 * contributor methods return null and the username method returns an empty list. Instances are
 * built directly from a page manager and a bootstrap manager.
 */
package com.brineren.confluence.workflow.compatibility;

import com.atlassian.confluence.core.VersionHistorySummary;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.workflow.ConfluenceVersionChecker;

import java.util.ArrayList;
import java.util.List;

public class PageContributorsHelper {

    private BootstrapManager bootstrapManager;

    private PageManager pageManager;

    public PageContributorsHelper(PageManager pageManager, BootstrapManager bootstrapManager) {

        this.pageManager = pageManager;
        this.bootstrapManager = bootstrapManager;
    }

    /**
     * returns the list of users that contributed to the current version of the page
     * <p>
     * (only available in Confluence 6.0+)
     */
    public List<ConfluenceUser> getPageContributors(VersionHistorySummary historySummary) {

        if (!isConfluence60()) {
            return null;
        }
        return historySummary.getContributors();
    }

    /**
     * returns the list of users that contributed to the current version of the page
     * <p>
     * (only available in Confluence 6.0+)
     */
    public List<ConfluenceUser> getPageContributors(long pageId) {

        if (!isConfluence60()) {
            return null;
        }
        final AbstractPage abstractPage = pageManager.getAbstractPage(pageId);
        List<VersionHistorySummary> versionHistorySummaries = pageManager.getVersionHistorySummaries(abstractPage);
        if (versionHistorySummaries != null && versionHistorySummaries.size() > 0) {
            // The first summary in the list is taken as the current version; an empty or null
            // history gives null.
            VersionHistorySummary lastVersion = versionHistorySummaries.get(0);
            return lastVersion.getContributors();
        }
        return null;
    }

    /**
     * Never returns null: a null contributor list, from an old build or a page with no history,
     * becomes an empty list. Otherwise each contributor's name is added in list order.
     */
    public List<String> getPageContributorsUsernames(long pageId) {

        List<ConfluenceUser> pageContributors = getPageContributors(pageId);

        List<String> contributorNames = new ArrayList<>();
        if (pageContributors == null) {
            return contributorNames;
        }
        for (ConfluenceUser confluenceUser : pageContributors) {
            contributorNames.add(confluenceUser.getName());
        }

        return contributorNames;
    }

    private boolean isConfluence60() {

        try {
            // A null or non-numeric build number makes parseInt throw NumberFormatException. That
            // exception is swallowed, so the check answers false.
            int buildNumber = Integer.parseInt(bootstrapManager.getBuildNumber());
            return buildNumber >= ConfluenceVersionChecker.CONFLUENCE_BUILD_6_0;
        } catch (NumberFormatException e) {
        }
        return false;
    }
}
