// Stand-in for the host type com.atlassian.confluence.core.VersionHistorySummary: one version of a piece of content.
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Date;

public class VersionHistorySummary {
    private final ContentEntityObject version;

    public VersionHistorySummary(ContentEntityObject version) { this.version = version; }

    public long getId() { return version.getId(); }
    public int getVersion() { return version.getVersion(); }
    public String getVersionComment() { return version.getVersionComment(); }
    public Date getLastModificationDate() { return version.getLastModificationDate(); }
    public ConfluenceUser getLastModifier() { return version.getLastModifier(); }
    public String getLastModifierName() { return version.getLastModifierName(); }
    public ConfluenceUser getCreator() { return version.getCreator(); }
    public boolean isLatestVersion() { return version.isLatestVersion(); }

    /** The contributors as a set. */
    public java.util.Set<ConfluenceUser> getContributorSet() { return new java.util.LinkedHashSet<>(getContributors()); }

    /** The users who made this version (without collaborative editing: its last modifier, else its creator). */
    public java.util.List<ConfluenceUser> getContributors() {
        ConfluenceUser user = version.getLastModifier() != null ? version.getLastModifier() : version.getCreator();
        return user == null ? java.util.Collections.emptyList() : java.util.List.of(user);
    }
}
