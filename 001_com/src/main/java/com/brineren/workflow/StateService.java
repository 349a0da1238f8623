package com.brineren.workflow;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.brineren.workflow.model.State;
import com.brineren.workflow.model.StateApproval;

import java.util.Date;
import java.util.List;

public interface StateService {

	public State getCurrentState (ContentEntityObject content);

	public List<StateApproval> getCurrentApprovals (ContentEntityObject content);

	public State getPublishedState (ContentEntityObject content);

	@Deprecated
	public List<? extends State> getStates (ContentEntityObject content);

    public List<String> getWorkflowStateNames(ContentEntityObject content);

	public State setState (ContentEntityObject content, String workflowName, String stateName) throws WorkflowException;

	/**
	 * setState for Content may be executed asynchronously. A task id is returned
	 */
    public LongRunningTaskId setState(String spaceKey, String workflowName, boolean overwrite, Long... contentIds) throws WorkflowException;

	/**
	 * Varargs ids mean a call with no ids compiles; this overload adds an updateChildWorkflows
	 * flag.
	 */
	public LongRunningTaskId setState(String spaceKey, String workflowName, boolean overwrite, boolean updateChildWorkflows, Long... pageIds) throws WorkflowException;

	/**
	 * Space-level overloads return a task id to track, whereas content-level overloads return the
	 * resulting State.
	 */
	public LongRunningTaskId setState (String spaceKey, boolean overwrite, String stateName) throws WorkflowException;

    public LongRunningTaskId setState (String spaceKey, String workflowName, boolean overwrite, String stateName) throws WorkflowException;

	/**
	 * Takes overwrite explicitly, unlike the three-argument form above.
	 */
	public State setState (ContentEntityObject content, String workflowName, String stateName, boolean overwrite) throws WorkflowException;

	public State updateExpiryDate (ContentEntityObject content, Date date);

	/**
	 * Adds an enableNotifications flag to the two-argument form.
	 */
	public State updateExpiryDate (ContentEntityObject content, Date date, boolean enableNotifications);
}
