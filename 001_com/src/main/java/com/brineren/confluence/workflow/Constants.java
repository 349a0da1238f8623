/*
 * Holds shared constants for approval statuses, page and workflow property keys and date patterns,
 * plus two static helpers that turn a name into a short hex id. Interface fields are implicitly
 * public static final, so the fields declared without modifiers are constants too.
 */
package com.brineren.confluence.workflow;

public interface Constants {
	
	/**
	 * The no-timezone pattern below is this pattern with the trailing zone letter dropped.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.S z";
	public static final String DATE_FORMAT_NOTIMEZONE = "yyyy-MM-dd HH:mm:ss.S";
	
	public String APPROVED = "approved";
	public String REJECTED = "rejected";
	public String OUTDATED = "outdated";
	public String PARTIAL = "partial";
	public String PENDING = "pending";
	
	public String PAGESTATE = "pagestate";
	public String PAGESTATE_NAME = "pagestateName";
	public String WORKFLOWID = "workflowid";
	public String STATE_CHANGED_DATE = "statechanged";
	public String STATE_CHANGED_BY = "statechangedby";
	public String EARLIEST_DUE_DATE = "earliestDueDate";
	public String EARLIEST_TASK_DUE_DATE = "earliestTaskDueDate";
	public String EARLIEST_APPROVAL_DUE_DATE = "earliestApprovalDueDate";
	public String LAST_MODIFIER_DISPLAY_NAME = "lastModifierDisplayName";
	public String WORKFLOW_NAME_HASH = "workflownamehash";
	public String WORKFLOW_NAME = "workflowname";
	public String APPROVER = "approver";
	public String APPROVAL_ASSIGNEE = "approvalAssignee";
	public String ASSIGNEE = "assignee";
	public String TASK_ASSIGNEE = "taskAssignee";
	public String HASTASKS = "hastasks";
	public String ACTIVE_TASKS = "activetasks";
	public String COMPLETED_TASKS = "completedtasks";
	public String STATE_EXPIRATION = "nextexpiration";
	public String WORKFLOW_LAST_ACTIVITY = "lastworkflowactivity";
	public String PAGEHASWORKFLOW = "awpadhocworkflowctec";
	public String HASWORKFLOW = "awphasworkflow";
	public String WORKFLOWSPACE = "awpadhocworkflowspaces";
	public String APPROVER_PREFIX = "approver";
	public int MAX_COUNTED_PAGES_WITH_WORKFLOW = 1000;
	public int MAX_COUNTED_SPACES_WITH_WORKFLOW = 20;

	public String READACK_STATUS = "readAckStatus";
	public String HASREADACK =	"hasreadack";
	public String PAGE_WORKFLOW_HASREADACK =	"pageworkflowhasreadack";
	public String PAGE_HASREADACK =	"pagehasreadack";
	public String PAGE_HAS_STANDALONE_READACK = "pageHasStandaloneReadAck";
	public String SPACE_HAS_STANDALONE_READACK = "spaceHasStandaloneReadAck";

	/**
	 * Returns the hash code as unsigned hex without leading zeros: a hash of 255 gives "ff" and a
	 * hash of -1 gives "ffffffff". Equal strings always give equal ids, and a null value throws
	 * NullPointerException.
	 */
	public static String makeId(String value) {
		return Integer.toHexString(value.hashCode());
	}

	/**
	 * Puts "approver" in front of the hex id, so a name whose hash is 255 yields "approverff".
	 */
	public static String makeApprovalSelectionId(String approvalName) {
		return APPROVER_PREFIX + makeId(approvalName);
	}
	

}
