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

	public State setState (ContentEntityObject content, String stateName, String comment) throws WorkflowException;

	/**
	 * setState for Content may be executed asynchronously. A task id is returned
	 */
    public LongRunningTaskId setState(String stateName, String comment, boolean runInBackground, Long... pageIds) throws WorkflowException;

	/**
	 * Varargs ids mean a call with no ids compiles; this overload adds a validate
	 * flag.
	 */
	public LongRunningTaskId setState(String stateName, String comment, boolean runInBackground, boolean validate, Long... pageIds) throws WorkflowException;

	/**
	 * Space-level overloads return a task id to track, whereas content-level overloads return the
	 * resulting State.
	 */
	public LongRunningTaskId setState (String stateName, boolean override, String spaceKey) throws WorkflowException;

    public LongRunningTaskId setState (String workflowName, String stateName, boolean override, String spaceKey) throws WorkflowException;

	/**
	 * Takes validate explicitly, unlike the three-argument form above.
	 */
	public State setState (ContentEntityObject content, String stateName, String comment, boolean validate) throws WorkflowException;

	public State updateExpiryDate (ContentEntityObject content, Date date);

	/**
	 * Adds a validateChangeDueDate flag to the two-argument form.
	 */
	public State updateExpiryDate (ContentEntityObject content, Date date, boolean validateChangeDueDate);
}
