/*
 * Declares activity reports for a page, including a separate variant read during cloud migration,
 * and a per-content cache of the most recent activity date with get, set and clear operations.
 */
package com.brineren.confluence.workflowreports;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportOptions;

import java.util.Date;
import java.util.List;

public interface ActivityManager
{
    List<ActivityReportEntry> getActivityReport(final AbstractPage statePage, ActivityReportOptions options);

    /**
     * The activity report as the cloud migration reads it.
     */
    List<ActivityReportEntry> getActivityReportForMigration(final AbstractPage page, ActivityReportOptions options);

    Date getCachedRecentActivityDate(AbstractPage page);

    void setRecentActivityDateCache(ContentEntityObject ceo, Date date);

    void clearRecentActivityDateCache(ContentEntityObject page);
}
