package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.model.ApprovalCheck;

import java.util.List;
import java.util.Set;

/**
 * Reads and stores the approval checks kept on a page. The non-deprecated methods work on the
 * current state or on the history saved before the last final state. The deprecated ones take an
 * explicit state definition, id or array.
 */
public interface ApprovalAccessor {

	/**
	 * Array form of every check on the page. The list-returning methods below narrow it by state.
	 */
	@Deprecated
	public ApprovalCheck[] getApprovalChecks(AbstractPage page);
	
	@Deprecated
	public void saveApprovalChecks(AbstractPage page, ApprovalCheck[] checks);
	
	/**
	 * saves the approval check history before the last final state
	 * 
	 * @param page
	 */
	public void saveApprovalChecksBeforeLastFinalState(AbstractPage page);
	
	/**
	 * saves the passed approval checks as the history before the last final state
	 * 
	 * @param page
	 * @param checks
	 */
	public void saveApprovalChecksBeforeLastFinalState(AbstractPage page, ApprovalCheck[] checks);
	
	/**
	 * removes the approval check history before the last final state
	 * 
	 * @param page
	 */
	public void removeApprovalChecksBeforeLastFinalState(AbstractPage page);
	
	/**
	 * clears all approval check information from the **current** state
	 * on this page. This includes any "final state" check.
	 * @param page
	 */
	@Deprecated
	public void removeApprovalChecks(AbstractPage page);
	
	/**
	 * Returns all named {@link ApprovalCheck} currently set for a passed
	 * workflow state instance on this page. Note that when more than one 
	 * {@link ApprovalCheck} instance for the same named approval is
	 * set, more than one {@link ApprovalCheck} will be returned by this
	 * method, even though only the latest one is actually valid.<br/><br/>
	 * 
	 * See getLatestApprovalChecks(AbstractPage, PageState) if you only need the
	 * latest {@link ApprovalCheck}s for each named approval.
	 * @param page the page to read the ApprovalChecks from
	 * @param pageStateDef the page state definition for which to return the ApprovalChecks
	 * @return all named ApprovalChecks for the passed workflow state instance regardless
	 * of whether they're valid or not.
	 */
	@Deprecated
	public List<ApprovalCheck> getApprovalChecks(AbstractPage page, PageState pageStateDef);
	
	/**
	 * Filters an array the caller supplies rather than reading the page, so it can work on the
	 * result of getApprovalChecks(page).
	 */
	@Deprecated
	public List<ApprovalCheck> getAllApprovalChecksForState(ApprovalCheck[] approvals, PageState pageStateDef);
	
	/**
	 * Returns a boxed Integer, unlike the int setter below, so the result can be null.
	 */
	@Deprecated
	public Integer getFinalApprovalCheckId(AbstractPage page);
	
	/**
	 * Takes a primitive int, so it cannot unset the id; clearFinalApprovalId exists for that.
	 */
	@Deprecated
	public void setFinalApprovalCheckId(AbstractPage page, int approvalCheckId);
	
	/**
	 * Named ...ApprovalId, not ...ApprovalCheckId like its getter and setter; search for both
	 * spellings.
	 */
	@Deprecated
	public void clearFinalApprovalId(AbstractPage page);
	
	/**
	 * Retrieves all approvals from the last complete/final approval in a workflow (if any)
	 * 
	 * @param page
	 * @param pageStateDef
	 */
	public List<ApprovalCheck>  getApprovalChecksBeforeLastFinalState(AbstractPage page, PageState pageStateDef);
	
	/**
	 * Non-deprecated way to reach the final check. It returns the check itself rather than the id
	 * used by the deprecated getter and setter.
	 */
	public ApprovalCheck getFinalApprovalCheck(AbstractPage page);
	
	/**
	 * Narrows by approval name and approval id, which the one-argument form does not take.
	 */
	@Deprecated
	public ApprovalCheck getFinalApprovalCheck(AbstractPage page, String name, int approvalId);
	
	/**
	 * Returns the {@link ApprovalCheck} with the given checkId<br/>
	 * Returns null if none could be found.
	 * 
	 * @param page
	 * @param checkId
	 */
	@Deprecated
	public ApprovalCheck getApprovalCheck(AbstractPage page, int checkId);

	/**
	 * Takes only the page. No name, state or cycle narrows the search, unlike the overloads below.
	 */
	public ApprovalCheck getLatestApprovalCheck(AbstractPage page);
	
	/**
	 * Returns the latest {@link ApprovalCheck} for the named approval up to
	 * the passed page version. Returns null if none could be found. Even if
	 * there could have been 10 submissions for the same named approval in
	 * 10 different prior states or cycles of the state, only the most
	 * recent one submission will be returned by this method.
	 * @param page the page to return the {@link ApprovalCheck} for
	 * @param pageStateDef the page state definition
	 * @param name the name of the approval definition
	 * @param version the latest page version for which to return the {@link ApprovalCheck}, or 0 for any
	 * @return the single latest {@link ApprovalCheck} for the named approval
	 */
	@Deprecated
	public ApprovalCheck getLatestApprovalCheck(AbstractPage page, PageState pageStateDef, String name,  int version);
	
	/**
	 * Looks only in the current state. The overload with a version narrows the search further.
	 */
	public ApprovalCheck getLatestApprovalCheckInCurrentState(AbstractPage page, String name);
	
	/**
	 * version limits the search to checks of that page version or earlier; the two-argument form takes no version.
	 */
	public ApprovalCheck getLatestApprovalCheckInCurrentState(AbstractPage page, String name, int version);

	/**
	 * Returns only the latest {@link ApprovalCheck} for each named approval
	 * in a workflow state instance on this page. Returns null if none could
	 * be found. If more than two named approvals exist in this workflow
	 * their latest status will be returned even though their status might be
	 * {@link Constants#PARTIAL} or {@link Constants#PENDING}.<br/><br/>
	 * 
	 * See getApprovalChecks(AbstractPage, PageState) if you care about
	 * historical {@link ApprovalCheck}s which weren't valid at the time
	 * they were set as well - or not for a particular named approval
	 * @param page the page to return the ApprovalChecks for
	 * @return a filtered list of the latest ApprovalChecks for the passed workflow state
	 */
	public List<ApprovalCheck> getLatestApprovalChecks(AbstractPage page);
	/**
	 * Returns only the latest {@link ApprovalCheck} for each named approval
	 * in a workflow state instance on this page. Returns null if none could
	 * be found. If more than two named approvals exist in this workflow
	 * their latest status will be returned even though their status might be
	 * {@link Constants#PARTIAL} or {@link Constants#PENDING}.<br/><br/>
	 * 
	 * See getApprovalChecks(AbstractPage, PageState) if you care about
	 * historical {@link ApprovalCheck}s which weren't valid at the time
	 * they were set as well - or not for a particular named approval
	 * @param page the page to return the ApprovalChecks for
	 * @param pageStateDef the page state definition for which to return the ApprovalChecks
	 * @return a filtered list of the latest ApprovalChecks for the passed workflow state
	 */
	@Deprecated
	public List<ApprovalCheck> getLatestApprovalChecks(AbstractPage page, PageState pageStateDef);
		
	/**
	 * Returns only the latest {@link ApprovalCheck} for each named approval
	 * in a workflow state instance on this page, just as {@link ApprovalAccessor#getLatestApprovalChecks(AbstractPage, PageState)}
	 * does.<br/><br/>
	 * 
	 * In contrast to getLatestApprovalChecks(AbstractPage, PageState) however, approval checks
	 * submitted for earlier cycles of the same state are left out for approvals which have not
	 * been submitted in the current state cycle.
	 * @param page the page to return the ApprovalChecks for
	 * @param pageStateDef the page state definition for which to return the ApprovalChecks
	 * @return a filtered list of the latest ApprovalChecks for the passed workflow state where
	 * no {@link ApprovalCheck}s from previous cycles of the same state exist for approvals
	 * which haven't been submitted for / are no longer part of the workflow state cycle.
	 */
	public List<ApprovalCheck> getLatestApprovalChecksStrict(AbstractPage page, PageState pageStateDef);

	/**
	 * Returns all of the latest {@link ApprovalCheck}s for all named approvals
	 * on this page, regardless of state<br/>
	 * 
	 * DO NOT CALL ABSENT GOOD REASON
	 * 
	 * @param page
	 */
	@Deprecated
	public List<ApprovalCheck> getLatestApprovalChecksForAnyState(AbstractPage page);
	
	/**
	 * The opposite of {@link ApprovalAccessor#getLatestApprovalChecks(AbstractPage, PageState)}; this method
	 * returns a list of {@link ApprovalCheck}s only which are no longer valid for the passed workflow
	 * state instance on this page, excluding any ApprovalChecks which are 
	 * actually valid for the current state.<br/><br/>
	 * 
	 * Note that if more than one {@link ApprovalCheck} is available for the same named approval
	 * in the current state, but only one is the valid / latest one, only the outdated versions of this
	 * check will show up in the list of outdated checks.
	 * @param page the page to return the ApprovalChecks for
	 * @param pageStateDef the page state definition for which to return the ApprovalChecks
	 * @return a filtered list of the ApprovalChecks for the passed workflow state which
	 * are invalid.
	 */
	@Deprecated
	public List<ApprovalCheck> getOldApprovalChecks(AbstractPage page, PageState pageStateDef);
	
	/**
	 * Returns all ApprovalChecks older than the latest published state of the current workflow name.
	 * @param page the page to return the ApprovalChecks for
	 * @param pageStateDef the page state definition for which to return the ApprovalChecks
	 * @return a filtered list of the ApprovalChecks older than the latest published state of the current workflow name.
	 */
	@Deprecated
	public List<ApprovalCheck> getApprovalsPriorToLatestPublishedState(AbstractPage page, PageState pageStateDef);
	

	/**
	 * The check of the named approval that applies to the value store's page and event: in the
	 * current state only (current), or across states, looking at approval events (checkEvents).
	 */
	public ApprovalCheck getApprovalCheck(ValueStore valueStore, String approvalName, boolean current, boolean checkEvents);

	public void addInvolvedUsers(Set<String> userNames, AbstractPage page);

	/**
	 * Version of the finally approved page; also records the final check's id on the request.
	 */
	public int getFinalApprovedPageVersionAndSetFinalApprovalCheck(AbstractPage currentPage) throws IllegalArgumentException, IllegalStateException;

	public boolean hasAllRequiredChecks(AbstractPage page, PageState pageState, List<com.brineren.confluence.workflow.model.Approval> requiredApprovals, boolean approve);

	public List<com.brineren.confluence.workflow.model.Approval> getUncompletedApprovals(AbstractPage page, PageState pageState);

	public void setApprovalsAndRejections(AbstractPage page, PageState pageState);

	public ApprovalCheck[] getApprovalChecksForAnyState(AbstractPage page);

	public String getFinalApprovalIdAsString(AbstractPage page);

	public String getApproversNames(ApprovalCheck approvalCheck);

	public String getRejectorsNames(ApprovalCheck approvalCheck);
}
