package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.model.Approval;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.DecoratedApprovalCheck;

import java.util.List;

/**
 * approvePage comes in three forms: name-based, Approval-based, and Approval-based with skipApproveEvent,
 * which only the last takes. queueApproveChildren takes a state name for the children while approvePage
 * takes a ConfluenceUser. queueRejectChildren takes no state name.
 */
public interface ApprovalManager {

	/**
	 * Convenience method to decorate all available ApprovalChecks of the page workflows
	 * 
	 * @param pageWorkflows
	 * @param checkApprovers
	 * @param isActionRequest
	 */
	public List<DecoratedApprovalCheck> getDecoratedApprovalChecks(PageWorkflows pageWorkflows, boolean checkApprovers, boolean isActionRequest);
	
	/**
	 * Approve a page.
	 *
	 * @return the ApprovalCheck which marks this approval, or null.
	 */
	public ApprovalCheck approvePage(AbstractPage page, String approvalName, boolean isApproval, String message, ConfluenceUser remoteUser, boolean byPassUserCondition, boolean userCredentialChecked, boolean passwordCredentialChecked, boolean byPassCommentRequired) throws WorkflowException;
	
	/**
	 * Approve a page.
	 *
	 * @return the ApprovalCheck which marks this approval, or null.
	 */
	public ApprovalCheck approvePage(AbstractPage page, Approval approval, boolean isApproval, String message, ConfluenceUser remoteUser, boolean byPassUserCondition, boolean userCredentialChecked, boolean passwordCredentialChecked, boolean byPassCommentRequired) throws WorkflowException;
	
	/**
	 * Approve a page.
	 *
	 * @return the ApprovalCheck which marks this approval, or null.
	 */
	public ApprovalCheck approvePage(
			AbstractPage page, 
			Approval approval, 
			boolean isApproval,
			String message, 
			ConfluenceUser remoteUser, 
			boolean byPassUserCondition, 
			boolean userCredentialChecked, 
			boolean passwordCredentialChecked, 
			boolean byPassCommentRequired,
			boolean skipApproveEvent
			) throws WorkflowException;

	/**
	 * Queues an approval on all child pages of the passed AbstractPage.
	 * @param page the page instance
	 * @param approvalName the name of the approval to queue on all children
	 * @param message the message to use as the approval message
	 * @param stateName the state a child must be in to have the approval queued, or null for every child
	 */
	public void queueApproveChildren(AbstractPage page, String approvalName, String message, String stateName);
	
	/**
	 * Queues a rejection of the named approval on all child pages of the passed AbstractPage.
	 * @param page the page instance
	 * @param approvalName the name of the approval to set as REJECTED on all children
	 * @param message the message to use as the approval message
	 */
	public void queueRejectChildren(AbstractPage page, String approvalName, String message);
	
	/**
	 * Helper method to mark an ApprovalCheck as the final approval.
	 * @param page
	 * @param check
	 */
	public void markFinalApproval(AbstractPage page, ApprovalCheck check);
	
	/**
	 * Determines whether or not a user can approve a page.
	 * @return true if the user can approve a page, otherwise false
	 */
	public boolean canApprove(AbstractPage page, ConfluenceUser user, String approvalName);

	/**
	 * @see #assignApproval(AbstractPage, PageWorkflows, String, ConfluenceUser, String, String, AssignApprovalMode)
	 */
	public ApprovalCheck assignApproval(AbstractPage page, PageWorkflows workflows, String approvalName, ConfluenceUser assignee, String role, String message) throws WorkflowException;
	
	/**
	 * Only one mode can be passed per call, so the two bypasses cannot be combined in one request.
	 * The six-argument assignApproval takes no mode at all.
	 */
	public enum AssignApprovalMode {
		/**
		 * Named to skip selector checks.
		 */
		BYPASS_SELECTOR_CHECKS,
		/**
		 * Named to skip validation.
		 */
		BYPASS_VALIDATION;
	}
	
	/**
	 * Allows a user who can approve an approval to assign the task / approval
	 * to the user in assignee.
	 * @param page the page instance
	 * @param workflows the page workflows
	 * @param approvalName the name of the approval
	 * @param assignee the user to start doing the actual work
	 * @param role the role the user is assigned in, or null
	 * @param message the message accompanying the approval assignment
	 * @param mode the assignment mode
	 * @return an approval check object that assigns the task to the passed user
	 * @throws WorkflowException
	 */
	public ApprovalCheck assignApproval(AbstractPage page, PageWorkflows workflows, String approvalName, ConfluenceUser assignee, String role, String message, AssignApprovalMode mode) throws WorkflowException;

	/**
	 * Allows a user who can approve a task to delete the assignment and re-open 
	 * the approval.
	 * @param page
	 * @param workflows
	 * @param approvalName
	 * @param assignee
	 * @param comment
	 * @throws WorkflowException
	 */
	public ApprovalCheck unassignApproval(AbstractPage page, PageWorkflows workflows, String approvalName, ConfluenceUser assignee, String comment) throws WorkflowException;

	/**
	 * Allows a user who can approve a task to update the task once it's in place.
	 * @param page
	 * @param check
	 * @throws WorkflowException
	 */
	public void updateApprovalCheck(AbstractPage page, ApprovalCheck check) throws WorkflowException;
	
	
	/**
	 * Takes an explicit state definition, like the other deprecated per-state methods.
	 */
	@Deprecated
	public List<Approval> getUncompletedApprovals(AbstractPage page, PageState pageStateDef);

	/**
	 * Returns the last approval in the {@link ApprovalCheck} list which has the passed
	 * name associated.
	 * @param store the store from which to read values
	 * @param name the value name to search for
	 * @param isSaving whether we are following a save event or not
	 * @return the last approval with the passed name, or null.
	 */
	public ApprovalCheck getLastApprovalByName(ValueStore store, String name, boolean isSaving);
	
}
