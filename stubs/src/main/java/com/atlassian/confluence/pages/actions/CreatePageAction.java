// Stand-in for the host type com.atlassian.confluence.pages.actions.CreatePageAction: the action that creates a page
// (title, space, parent page), with the page and label managers set by name.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

public class CreatePageAction extends ConfluenceActionSupport {
    protected PageManager pageManager;
    protected LabelManager labelManager;

    private String title;
    private String spaceKey;
    private String newSpaceKey;
    private long parentPageId;
    private AbstractPage page;

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getSpaceKey() { return spaceKey; }

    public void setSpaceKey(String spaceKey) { this.spaceKey = spaceKey; }

    public void setNewSpaceKey(String newSpaceKey) { this.newSpaceKey = newSpaceKey; }

    public long getParentPageId() { return parentPageId; }

    public void setParentPageId(long parentPageId) { this.parentPageId = parentPageId; }

    /** The page given by parentPageId, or null. */
    public Page getParentPage() {
        return parentPageId > 0 && pageManager != null ? pageManager.getPage(parentPageId) : null;
    }

    public AbstractPage getPage() { return page; }

    public void setPage(AbstractPage page) { this.page = page; }

    /** The space of the new page (newSpaceKey, else spaceKey). */
    public com.atlassian.confluence.spaces.Space getSpace() {
        String key = newSpaceKey != null ? newSpaceKey : spaceKey;
        return key == null || spaceManager == null ? null : spaceManager.getSpace(key);
    }

    public boolean isViewPermissionRequired() { return true; }

    public DateFormatter getDateFormatter() {
        // In this stub the formatter uses the JVM's default time zone and new settings and locale
        // managers. Confluence instead formats dates in the time zone the user has set.
        return new DateFormatter(TimeZone.getInstance(java.util.TimeZone.getDefault().getID()), new FormatSettingsManager(), new LocaleManager());
    }
}
