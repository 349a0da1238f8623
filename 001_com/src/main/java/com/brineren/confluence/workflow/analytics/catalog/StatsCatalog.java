package com.brineren.confluence.workflow.analytics.catalog;

public final class StatsCatalog {

	private StatsCatalog()
	{
	}
	
	/**
	 * These names are the suffix of the stored keys in BandanaKeysCatalog, so renaming one moves
	 * where its value is stored and read, and values under the old name are no longer found.
	 */
	public static String STAT_LATEST_APPROVED_OR_REJECTED = "latestApprovedOrRejected";
	public static String STAT_LATEST_CONTENT_APPROVED_OR_REJECTED = "latestContentApprovedOrRejected";
	public static String STAT_PAGES_WITH_HISTORY_COUNTER = "pagesWithHistoryCounter";
	public static String STAT_SPACES_WITH_HISTORY_COUNTER = "spacesWithHistoryCounter";
	public static String STAT_SPACES_COUNTER = "spacesCounter";
	public static String STAT_MEDIAN_PAGES_WITH_WORKFLOW_PER_SPACE = "medianPagesWithWorkflowPerSpace";
	public static String STAT_HIGHEST_NUMBER_PAGES_WITH_WORKFLOW_PER_SPACE = "highestNumPagesWithWorkflowPerSpace";
	public static String STAT_SPACES_UPGRADE_CHECKED_COUNTER = "totalSpacesUpgradeChecked";
	public static String STAT_DOC_ACTIVITY_ENTRIES_COUNTER = "totalDocActivityEntries";
	public static String STAT_SPACES_UPGRADED_COUNTER = "totalSpacesUpgraded";
	public static String STAT_LATEST_SPACE_UPGRADED = "latestSpaceUpgraded";
	
}
