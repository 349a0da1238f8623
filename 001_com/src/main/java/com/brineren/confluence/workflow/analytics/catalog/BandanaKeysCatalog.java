/*
 * Builds the storage keys for analytics stats by putting the shared dotted prefix in front of
 * names taken from StatsCatalog, so a key differs from its stat name only by that prefix. The
 * StatsCatalog fields are not final, so these keys are computed when this class is first
 * initialized and keep the values the stat names had at that moment.
 */
package com.brineren.confluence.workflow.analytics.catalog;

/**
 * Holds static keys for twenty of the stat names; pagesWithHistoryCounter,
 * spacesWithHistoryCounter, spacesCounter, the median and highest figures,
 * totalSpacesUpgradeChecked, appSen and confluenceSen get no key here.
 */
public final class BandanaKeysCatalog
{

	/**
	 * Private constructor, so the class cannot be instantiated and is used through its static
	 * fields alone.
	 */
	private BandanaKeysCatalog()
	{
	}
	
	/**
	 * Example: STAT_LATEST_APPROVED_OR_REJECTED is "latestApprovedOrRejected", so this key is the
	 * prefix followed by "latestApprovedOrRejected".
	 */
	public static final String LATEST_APPROVED_OR_REJECTED_KEY = "com.brineren.workflow.analytics." + StatsCatalog.STAT_LATEST_APPROVED_OR_REJECTED;
	public static final String LATEST_CONTENT_APPROVED_OR_REJECTED_KEY = "com.brineren.workflow.analytics." + StatsCatalog.STAT_LATEST_CONTENT_APPROVED_OR_REJECTED;
	public static final String DOC_ACTIVITY_ENTRIES_COUNTER_KEY = "com.brineren.workflow.analytics." + StatsCatalog.STAT_DOC_ACTIVITY_ENTRIES_COUNTER;
	public static final String SPACES_UPGRADED_COUNTER_KEY = "com.brineren.workflow.analytics." + StatsCatalog.STAT_SPACES_UPGRADED_COUNTER;
	public static final String LATEST_SPACE_UPGRADED_KEY = "com.brineren.workflow.analytics." + StatsCatalog.STAT_LATEST_SPACE_UPGRADED;
	public static final String LATEST_TASK_ASSIGNED_KEY = "com.brineren.workflow.analytics." + StatsCatalog.STAT_LATEST_TASK_ASSIGNED;
	public static final String LATEST_TASK_COMPLETED_KEY = "com.brineren.workflow.analytics." + StatsCatalog.STAT_LATEST_TASK_COMPLETED;
	public static final String LATEST_APPROVAL_ROLE_ASSIGNED_KEY = "com.brineren.workflow.analytics." + StatsCatalog.STAT_LATEST_APPROVAL_ROLE_ASSIGNED;
	public static final String LATEST_APPROVAL_WITH_CREDENTIALS_KEY = "com.brineren.workflow.analytics." + StatsCatalog.STAT_LATEST_APPROVAL_WITH_CREDENTIALS;
	public static final String LATEST_WORKFLOW_LINKED_TO_SPACE_CATEGORY_KEY = "com.brineren.workflow.analytics." + StatsCatalog.STAT_LATEST_WORKFLOW_LINKED_TO_SPACE_CATEGORY;
	public static final String LATEST_APPROVAL_ASSIGNED_KEY = "com.brineren.workflow.analytics." + StatsCatalog.STAT_LATEST_APPROVAL_ASSIGNED;
	public static final String LATEST_STATE_SELECTED_KEY = "com.brineren.workflow.analytics." + StatsCatalog.STAT_LATEST_STATE_SELECTED;
	public static final String LATEST_SPACE_WORKFLOW_SAVED_KEY = "com.brineren.workflow.analytics." + StatsCatalog.STAT_LATEST_SPACE_WORKFLOW_SAVED;
	public static final String LATEST_PAGE_WORKFLOW_SAVED_KEY = "com.brineren.workflow.analytics." + StatsCatalog.STAT_LATEST_PAGE_WORKFLOW_SAVED;
	/**
	 * The counter keys follow the same rule; for example, TOTAL_EVENTS_COUNTER_KEY ends in
	 * "totalEventsCounter".
	 */
	public static final String APPROVAL_EVENTS_COUNTER_KEY = "com.brineren.workflow.analytics." + StatsCatalog.STAT_APPROVAL_EVENTS_COUNTER;
	public static final String READ_ACK_EVENTS_COUNTER_KEY = "com.brineren.workflow.analytics." + StatsCatalog.STAT_READ_ACK_EVENTS_COUNTER;
	public static final String STATE_EVENTS_COUNTER_KEY = "com.brineren.workflow.analytics." + StatsCatalog.STAT_STATE_EVENTS_COUNTER;
	public static final String TASK_EVENTS_COUNTER_KEY = "com.brineren.workflow.analytics." + StatsCatalog.STAT_TASK_EVENTS_COUNTER;
	public static final String TOTAL_EVENTS_COUNTER_KEY = "com.brineren.workflow.analytics." + StatsCatalog.STAT_TOTAL_EVENTS_COUNTER;
	/**
	 * Built the same way as the keys above even though its name has no _KEY suffix; it ends in
	 * "latestMigrationAssessmentToolAccess".
	 */
	public static final String LATEST_MIGRATION_ASSESSMENT_TOOL_ACCESS = "com.brineren.workflow.analytics." + StatsCatalog.STAT_LATEST_MIGRATION_ASSESSMENT_TOOL_ACCESS;
	
	

}
