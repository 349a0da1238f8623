/*
 * Names the analytics stats as plain string identifiers: latest-event markers, event counters and
 * per-space workflow figures. The fields are public and not final, so they are not compile-time
 * constants and are read at run time. BandanaKeysCatalog copies their current values into its
 * storage keys when it initializes.
 */
package com.brineren.confluence.workflow.analytics.catalog;

public final class StatsCatalog {

	/**
	 * Private constructor; the class only carries static names.
	 */
	private StatsCatalog()
	{
	}
	
	/**
	 * Latest-event names like this one become storage keys in BandanaKeysCatalog once the shared
	 * prefix is added.
	 */
	public static String STAT_LATEST_APPROVED_OR_REJECTED = "latestApprovedOrRejected";
	public static String STAT_LATEST_CONTENT_APPROVED_OR_REJECTED = "latestContentApprovedOrRejected";
	/**
	 * None of the names from here through STAT_SPACES_UPGRADE_CHECKED_COUNTER has a key in
	 * BandanaKeysCatalog.
	 */
	public static String STAT_PAGES_WITH_HISTORY_COUNTER = "pagesWithHistoryCounter";
	public static String STAT_SPACES_WITH_HISTORY_COUNTER = "spacesWithHistoryCounter";
	public static String STAT_SPACES_COUNTER = "spacesCounter";
	public static String STAT_MEDIAN_PAGES_WITH_WORKFLOW_PER_SPACE = "medianPagesWithWorkflowPerSpace";
	public static String STAT_HIGHEST_NUMBER_PAGES_WITH_WORKFLOW_PER_SPACE = "highestNumPagesWithWorkflowPerSpace";
	public static String STAT_SPACES_UPGRADE_CHECKED_COUNTER = "totalSpacesUpgradeChecked";
	/**
	 * A stat's value can differ from its field name; this one is "totalDocActivityEntries", which
	 * is also the end of DOC_ACTIVITY_ENTRIES_COUNTER_KEY.
	 */
	public static String STAT_DOC_ACTIVITY_ENTRIES_COUNTER = "totalDocActivityEntries";
	public static String STAT_SPACES_UPGRADED_COUNTER = "totalSpacesUpgraded";
	public static String STAT_LATEST_SPACE_UPGRADED = "latestSpaceUpgraded";
	public static String STAT_LATEST_TASK_ASSIGNED = "latestTaskAssigned";
	public static String STAT_LATEST_TASK_COMPLETED = "latestTaskCompleted";
	public static String STAT_LATEST_APPROVAL_ROLE_ASSIGNED = "latestApprovalRoleAssigned";
	public static String STAT_LATEST_APPROVAL_WITH_CREDENTIALS = "latestApprovalWithCredentials";
	public static String STAT_LATEST_WORKFLOW_LINKED_TO_SPACE_CATEGORY = "latestWorkflowLinkedToSpaceCategory";
	public static String STAT_LATEST_APPROVAL_ASSIGNED = "latestApprovalAssigned";
	public static String STAT_LATEST_STATE_SELECTED = "latestStateSelected";
	public static String STAT_LATEST_SPACE_WORKFLOW_SAVED = "latestSpaceWorkflowSaved";
	public static String STAT_LATEST_PAGE_WORKFLOW_SAVED = "latestPageWorkflowSaved";
	public static String STAT_LATEST_MIGRATION_ASSESSMENT_TOOL_ACCESS = "latestMigrationAssessmentToolAccess";
	public static String STAT_APPROVAL_EVENTS_COUNTER = "approvalEventsCounter";
	public static String STAT_READ_ACK_EVENTS_COUNTER = "readAckEventsCounter";
	public static String STAT_STATE_EVENTS_COUNTER = "stateEventsCounter";
	public static String STAT_TASK_EVENTS_COUNTER = "taskEventsCounter";
	public static String STAT_TOTAL_EVENTS_COUNTER = "totalEventsCounter";
	/**
	 * appSen and confluenceSen have no storage key in BandanaKeysCatalog either.
	 */
	public static String STAT_APP_SEN = "appSen";
	public static String STAT_CONFLUENCE_SEN = "confluenceSen";
	
}
