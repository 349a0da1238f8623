/*
 * Supplies the plugin-specific analytics shared by the evaluation and extended managers: fourteen
 * lazily evaluated stat fields, plus a pair of methods that record and read last-use timestamps.
 * Callers mark an event by calling setTimestampAnalyticsEntry with one of the key constants, which
 * stores the current time in the global Bandana context. When stats are gathered, each timestamp
 * field reads that same key back through getTimestampAnalyticsEntry. The two counting fields ask
 * the inherited countPagesWithMacro for the pages that use the list and board macros, and the
 * bandanaManager they use comes from DefaultAnalyticsManager.
 */
package com.brineren.confluence.adhoclists.analytics;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceSidManager;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.brineren.confluence.analytics.DefaultAnalyticsManager;
import com.brineren.confluence.analytics.StatField;

public abstract class AbstractBoardsAnalyticsManager extends DefaultAnalyticsManager implements BoardsAnalyticsManager {

    /**
     * Stat names double as the keys of the resolved stats map and, for the timestamp stats, as the
     * suffix of their Bandana key.
     */
    public static final String STAT_ACTIVE_LIST = "adhoclistMacroTotal";
    public static final String STAT_ACTIVE_BOARD = "adhocboardMacroTotal";
    public static final String STAT_LATEST_SPACE = "latestSpaceUsage";
    public static final String STAT_LATEST_BOARD_VIEWED = "latestBoardViewed";
    public static final String STAT_LATEST_LIST_VIEWED = "latestListViewed";
    public static final String STAT_LATEST_CARD_CREATED = "latestCardCreated";
    public static final String STAT_LATEST_CARD_UPDATED = "latestCardUpdated";
    public static final String STAT_LATEST_BOARD_PAGE_CREATED = "latestBoardPageCreated";
    public static final String STAT_LATEST_BOARD_DESIGNER_OPENED = "latestBoardDesignerOpened";
    public static final String STAT_LATEST_TASK_CARD_USED = "latestTaskCardUsed";
    public static final String STAT_LATEST_LIST_PAGE_CREATED = "latestListPageCreated";
    public static final String STAT_LATEST_CUSTOM_SPACE_LIST_VIEWED = "latestCustomSpaceListViewed";
    public static final String STAT_LATEST_WATCHER_NOTIFICATION_SENT = "latestWatcherNotificationSent";
    public static final String STAT_LATEST_METADATA_SET = "latestMetadataSet";

    /**
     * Namespaces every Bandana key below so these entries stay apart from other global settings; a
     * full key is this prefix followed by the stat name.
     */
    private static final String BANDANA_STAT_KEY_PREFIX = "com.brineren.adhoccanvas.analytics.";
    
    /**
     * Unlike the other keys, this one does not reuse its stat name, so STAT_LATEST_SPACE is
     * reported as latestSpaceUsage while being stored under the spacelastaccess suffix.
     */
    public static final String SPACE_ACTION_LAST_ACCESS_KEY = BANDANA_STAT_KEY_PREFIX + "spacelastaccess";
    /**
     * For example, this resolves to "com.brineren.adhoccanvas.analytics.latestBoardViewed".
     */
    public static final String LATEST_BOARD_VIEWED_KEY = BANDANA_STAT_KEY_PREFIX + STAT_LATEST_BOARD_VIEWED;
    public static final String LATEST_LIST_VIEWED_KEY = BANDANA_STAT_KEY_PREFIX + STAT_LATEST_LIST_VIEWED;
    public static final String LATEST_CARD_CREATED_KEY = BANDANA_STAT_KEY_PREFIX + STAT_LATEST_CARD_CREATED;
    public static final String LATEST_CARD_UPDATED_KEY = BANDANA_STAT_KEY_PREFIX + STAT_LATEST_CARD_UPDATED;
    public static final String LATEST_BOARD_PAGE_CREATED_KEY = BANDANA_STAT_KEY_PREFIX + STAT_LATEST_BOARD_PAGE_CREATED;
    public static final String LATEST_BOARD_DESIGNER_OPENED_KEY = BANDANA_STAT_KEY_PREFIX + STAT_LATEST_BOARD_DESIGNER_OPENED;
    public static final String LATEST_TASK_CARD_USED_KEY = BANDANA_STAT_KEY_PREFIX + STAT_LATEST_TASK_CARD_USED;
    public static final String LATEST_LIST_PAGE_CREATED_KEY = BANDANA_STAT_KEY_PREFIX + STAT_LATEST_LIST_PAGE_CREATED;
    public static final String LATEST_LIST_CUSTOM_SPACE_LIST_VIEWED_KEY = BANDANA_STAT_KEY_PREFIX + STAT_LATEST_CUSTOM_SPACE_LIST_VIEWED;
    public static final String LATEST_WATCHER_NOTIFICATION_SENT_KEY = BANDANA_STAT_KEY_PREFIX + STAT_LATEST_WATCHER_NOTIFICATION_SENT;
    public static final String LATEST_METADATA_SET_KEY = BANDANA_STAT_KEY_PREFIX + STAT_LATEST_METADATA_SET;

    public AbstractBoardsAnalyticsManager(BandanaManager bandanaManager, ConfluenceSidManager confluenceSidManager, SystemInformationService systemInformationService, PluginAccessor pluginAccessor, PluginLicenseManager pluginLicenseManager, SearchManager searchManager) {
        super(bandanaManager, confluenceSidManager, systemInformationService, pluginAccessor, pluginLicenseManager, searchManager);
    }

    /**
     * Each processor is a lambda, so nothing is counted or read when the array is built; values
     * are computed only when a processor is executed. A missing timestamp reports as 0, so an
     * event that never happened shows 0 rather than being absent from the stats.
     */
    @Override
    protected StatField[] getExtendedStatFields() {
        return new StatField[]{
                new StatField(STAT_ACTIVE_LIST, () -> countPagesWithMacro("adhoclist")),
                new StatField(STAT_ACTIVE_BOARD, () -> countPagesWithMacro("adhocboard")),
                new StatField(STAT_LATEST_SPACE, () -> getTimestampAnalyticsEntry(SPACE_ACTION_LAST_ACCESS_KEY)),
                new StatField(STAT_LATEST_BOARD_VIEWED, () -> getTimestampAnalyticsEntry(LATEST_BOARD_VIEWED_KEY)),
                new StatField(STAT_LATEST_LIST_VIEWED, () -> getTimestampAnalyticsEntry(LATEST_LIST_VIEWED_KEY)),
                new StatField(STAT_LATEST_CARD_CREATED, () -> getTimestampAnalyticsEntry(LATEST_CARD_CREATED_KEY)),
                new StatField(STAT_LATEST_CARD_UPDATED, () -> getTimestampAnalyticsEntry(LATEST_CARD_UPDATED_KEY)),
                new StatField(STAT_LATEST_BOARD_PAGE_CREATED, () -> getTimestampAnalyticsEntry(LATEST_BOARD_PAGE_CREATED_KEY)),
                new StatField(STAT_LATEST_BOARD_DESIGNER_OPENED, () -> getTimestampAnalyticsEntry(LATEST_BOARD_DESIGNER_OPENED_KEY)),
                new StatField(STAT_LATEST_TASK_CARD_USED, () -> getTimestampAnalyticsEntry(LATEST_TASK_CARD_USED_KEY)),
                new StatField(STAT_LATEST_LIST_PAGE_CREATED, () -> getTimestampAnalyticsEntry(LATEST_LIST_PAGE_CREATED_KEY)),
                new StatField(STAT_LATEST_CUSTOM_SPACE_LIST_VIEWED, () -> getTimestampAnalyticsEntry(LATEST_LIST_CUSTOM_SPACE_LIST_VIEWED_KEY)),
                new StatField(STAT_LATEST_WATCHER_NOTIFICATION_SENT, () -> getTimestampAnalyticsEntry(LATEST_WATCHER_NOTIFICATION_SENT_KEY)),
                new StatField(STAT_LATEST_METADATA_SET, () -> getTimestampAnalyticsEntry(LATEST_METADATA_SET_KEY))
        };
    }

    /**
     * Reads from the global context with no space key. Anything that is not a Long yields 0,
     * including an absent entry (null fails instanceof) and a value stored as another type; for
     * example a stored 1700000000000L comes back unchanged, while an Integer 5 becomes 0.
     */
    @Override
    public long getTimestampAnalyticsEntry(String bandanaKey) {
        Object bandanaEntry = bandanaManager.getValue(new ConfluenceBandanaContext(), bandanaKey);
        if (bandanaEntry instanceof Long) {
            return (long) bandanaEntry;
        }
        return 0;
    }

    /**
     * Overwrites the previous value with System.currentTimeMillis(), so only the most recent
     * occurrence is kept; the value is boxed to Long, the only type the getter accepts.
     */
    @Override
    public void setTimestampAnalyticsEntry(String bandanaKey) {
        bandanaManager.setValue(new ConfluenceBandanaContext(), bandanaKey, System.currentTimeMillis());
    }
}
