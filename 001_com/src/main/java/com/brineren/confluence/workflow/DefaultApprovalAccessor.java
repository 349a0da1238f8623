/*
 * Reads and maintains the approval checks recorded for a page, with storage delegated to an
 * ApprovalCheckDao and workflow definitions read through a WorkflowAccessor. The DAO returns
 * checks as an array in stored order, and most lookups walk it from the end, so the newest check
 * with a given name wins. Passing a PageState narrows the checks to those whose state id matches
 * it; a null state means every state. Some lookups also depend on the event carried by a
 * ValueStore, shifting the version limit or skipping the newest approved check. A separate final
 * approval id is a 1-based position in the check array; it is stored and cleared through the DAO,
 * and it is also published as a servlet request attribute when the final approved version is
 * requested.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.ipc.api.ApprovalCompletion;
import com.brineren.confluence.ipc.api.PartialApprovalCompletion;
import com.brineren.confluence.ipc.api.PartialRejectionCompletion;
import com.brineren.confluence.ipc.api.RejectionCompletion;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.dao.ApprovalCheckDao;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.workflow.event.approval.ApprovalApprovedEvent;
import com.brineren.workflow.event.approval.ApprovalRejectedEvent;
import com.brineren.workflow.model.Approval;
import com.brineren.workflow.model.Rejection;
import com.opensymphony.webwork.ServletActionContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Holds no state of its own beyond the two collaborators passed to the constructor, so every
 * answer is computed from what the DAO returns at call time.
 */
public class DefaultApprovalAccessor implements ApprovalAccessor
{
    private static final Logger log = Logger.getLogger(DefaultApprovalAccessor.class);

    public DefaultApprovalAccessor(final ApprovalCheckDao approvalCheckDao, final WorkflowAccessor workflowAccessor)
    {
        this.approvalCheckDao = approvalCheckDao;
        this.workflowAccessor = workflowAccessor;
    }

    /**
     * Always works on the latest version of the page. A positive id is looked up by position, and
     * neither its name nor its approval status is checked. Otherwise, with a name, only the newest
     * check of that name in any state is considered, and it is returned only if approved. For
     * example, "Review" approved at v1 and then "Review" pending at v2 gives null, not the v1
     * check.
     */
    @Override
    public ApprovalCheck getFinalApprovalCheck(final AbstractPage page, final String approvalName, final int approvalId)
    {
        final AbstractPage latestVersion = page.getLatestVersion();

        if (approvalId > 0) return getApprovalCheck(latestVersion, approvalId);
        if (approvalName == null) return null;

        final ApprovalCheck approvalCheck = getLatestApprovalCheck(latestVersion, null, approvalName, 0);
        return approvalCheck != null && approvalCheck.isApproved() ? approvalCheck : null;
    }

    /**
     * The id is a 1-based position: with 3 stored checks, id 3 reads index 2, while id 0 or id 4
     * logs an error and returns null.
     */
    @Override
    public ApprovalCheck getApprovalCheck(final AbstractPage page, final int approvalId)
    {
        final ApprovalCheck[] approvalChecks = approvalCheckDao.getApprovalChecks(page);
        if (approvalId > approvalChecks.length || approvalId <= 0)
        {
            // If the stored final id is itself the out-of-range id (say 5 with only 3 checks), it
            // is cleared so later final-check lookups stop failing on it.
            final Integer finalApprovalId = approvalCheckDao.getFinalApprovalCheckId(page);
            if (finalApprovalId != null && finalApprovalId == approvalId)
            {
                log.error("Invalid approval id " + approvalId + ": there are only " + approvalChecks.length + " checks in " + page + ". Removing finalApprovalId");
                approvalCheckDao.clearFinalApprovalId(page);
            }
            else
                log.error("Invalid approval id " + approvalId + ": there are only " + approvalChecks.length + " checks in " + page);

            return null;
        }
        return approvalChecks[approvalId - 1];
    }

    /**
     * Newest approved check with this name among the checks returned by getApprovalChecks for the
     * state; null when there is none.
     */
    private ApprovalCheck getLatestApprovedApprovalCheck(final AbstractPage page, final PageState pageState,
                                                         final String approvalName)
    {
        final List<ApprovalCheck> approvalChecks = getApprovalChecks(page, pageState);
        final ListIterator<ApprovalCheck> listIterator = approvalChecks.listIterator(approvalChecks.size());

        while (listIterator.hasPrevious())
        {
            final ApprovalCheck approvalCheck = listIterator.previous();
            if (approvalCheck.getName().equals(approvalName) && approvalCheck.isApproved()) return approvalCheck;
        }

        return null;
    }

    /**
     * Three modes. With current set, the search stays in the page state and is limited by the page
     * version. With checkEvents set, approval events pick a specific approved check. Otherwise the
     * newest check of that name in any state and version is returned, approved or not.
     */
    @Override
    public ApprovalCheck getApprovalCheck(final ValueStore valueStore, final String approvalName, final boolean current, final boolean checkEvents)
    {
        final AbstractPage page = valueStore.getPage();
        final ConfluenceEvent event = valueStore.getEvent();

        if (current)
        {
            final PageState pageState = valueStore.getPageState();
            int version = page.getVersion();
            // On a rejection of a different approval, a plain version-limited lookup is made. On a
            // rejection of this approval, the newest approved check counts only if it was made on
            // the current version: page v3 with the newest approved "Legal" at v3 returns it,
            // while one at v2 returns null.
            if (event instanceof ApprovalRejectedEvent)
            {
                final String eventApprovalName = ((ApprovalRejectedEvent) event).getApprovalName();
                if (!eventApprovalName.equals(approvalName)) return getLatestApprovalCheck(page, pageState, approvalName, version);
                final ApprovalCheck approvalCheck = getLatestApprovedApprovalCheck(page, pageState, approvalName);
                return approvalCheck != null && approvalCheck.getVersion() == version ? approvalCheck : null;
            }
            if ((event instanceof PageUpdateEvent) || (event instanceof BlogPostUpdateEvent))
            {
                // On update events only checks up to the previous version are considered
                version--;
            }
            // Example: page v5 under a PageUpdateEvent searches with version 4 and returns the
            // newest check of that name at v4 or below.
            return getLatestApprovalCheck(page, pageState, approvalName, version);
        }
        
        if (checkEvents)
        {
            if (event instanceof ApprovalRejectedEvent)
            {
                final ApprovalCheck approvalCheck = getLatestApprovedApprovalCheck(page, null, approvalName);
                // The newest approved check is returned unless the page is at version 1, where the
                // result is null; a null check stays null either way.
                return approvalCheck == null || page.getVersion() != 1 ? approvalCheck : null;
            }
            // When the event approved this very approval, the newest approved check is skipped and
            // the one before it is returned.
            if ((event instanceof ApprovalApprovedEvent) && ((ApprovalApprovedEvent) event).getApprovalName().equals(approvalName))
                return getPrecedingToLatestApprovalCheck(page, approvalName);
        }

        // Version 0 means no version limit, and the null state means checks from all states.
        return getLatestApprovalCheck(page, null, approvalName, 0);
    }

    /**
     * Returns the second-newest approved check with this name across all states. Approved A@v1 and
     * A@v3 give A@v1; a single approved A gives null.
     */
    private ApprovalCheck getPrecedingToLatestApprovalCheck(final AbstractPage page, final String approvalName)
    {
        final List<ApprovalCheck> approvalChecks = getApprovalChecks(page, null);
        // Stays true until the newest match has been seen and passed over.
        boolean first = true;
        for (final ListIterator<ApprovalCheck> listIterator = approvalChecks.listIterator(approvalChecks.size()); listIterator.hasPrevious();)
        {
            final ApprovalCheck approvalCheck = listIterator.previous();
            if (approvalCheck.getName().equals(approvalName) && approvalCheck.isApproved())
            {
                if (!first) return approvalCheck;
                first = false;
            }
        }

        return null;
    }

    /**
     * Adds to the caller's set in place, across every state: the user name of each recorded
     * approval and every required approver of each check. The set drops duplicates.
     */
    @Override
    public void addInvolvedUsers(final Set<String> userNames, final AbstractPage page)
    {
        final ApprovalCheck[] approvalChecks = getApprovalChecksForAnyState(page);
        for (final ApprovalCheck approvalCheck : approvalChecks)
        {
            for (final Approval approval : approvalCheck.getApprovals())
                userNames.add(approval.getUserName());
            Collections.addAll(userNames, approvalCheck.getRequiredApprovers());
        }
    }

    /**
     * Reads the stored final id and resolves it by position. A missing id gives null, and a
     * NumberFormatException from the lookup is logged and also gives null.
     */
    @Override
    public ApprovalCheck getFinalApprovalCheck(final AbstractPage page)
    {
        try
        {
            final Integer approvalIdInteger = approvalCheckDao.getFinalApprovalCheckId(page);
            if (approvalIdInteger == null) return null;
            // The null name forces the id path, so a stored id of 0 or below ends in null rather
            // than in a name search.
            return getFinalApprovalCheck(page, null, approvalIdInteger);
        }
        catch (final NumberFormatException nfe)
        {
            log.error("Invalid approval id on " + page, nfe);
        }
        return null;
    }

    /**
     * Requires the latest version and a resolvable final check, otherwise it throws. As a side
     * effect it writes the check id as the "approvalId" attribute of the current WebWork servlet
     * request, so it must run while a request is in progress. It returns the page version the
     * final check was made on.
     */
    @Override
    public int getFinalApprovedPageVersionAndSetFinalApprovalCheck(final AbstractPage currentPage) throws IllegalArgumentException, IllegalStateException
    {
        if (!currentPage.isLatestVersion()) throw new IllegalArgumentException(currentPage.toString() + " is not latest version");
        final ApprovalCheck approvalCheck = getFinalApprovalCheck(currentPage);
        if (approvalCheck == null) throw new IllegalStateException("Final approval check version requested but none exists in page with id: " + currentPage.getIdAsString());

        final HttpServletRequest request = ServletActionContext.getRequest();
        request.setAttribute("approvalId", Integer.toString(approvalCheck.getId()));

        return approvalCheck.getVersion();
    }

    /**
     * Reads the checks of the latest version. Version 0 disables the limit; otherwise the newest
     * check of that name made at or below the version wins. A@v2 and A@v4 searched with version 3
     * give A@v2.
     */
    @Override
    public ApprovalCheck getLatestApprovalCheck(AbstractPage page, final PageState pageState, final String approvalName, final int version)
    {
        page = page.getLatestVersion();
        final List<ApprovalCheck> approvalChecks = getApprovalChecks(page, pageState);
        for (final ListIterator<ApprovalCheck> lIter = approvalChecks.listIterator(approvalChecks.size()); lIter
                .hasPrevious();)
        {
            final ApprovalCheck approvalCheck = lIter.previous();
            if (approvalCheck.getName().equals(approvalName)
                && (version == 0 ? true : version >= approvalCheck.getVersion())) return approvalCheck;
        }

        return null;
    }

    /**
     * Returns the last element whatever its name. The full history is used only when the DAO has
     * no latest array at all; an empty latest array gives null without falling back.
     */
    @Override
    public ApprovalCheck getLatestApprovalCheck(AbstractPage page)
    {
        page = page.getLatestVersion();
        ApprovalCheck[] approvalChecks = approvalCheckDao.getLatestApprovalChecks(page);
        if (approvalChecks == null) approvalChecks = approvalCheckDao.getApprovalChecks(page);
        return approvalChecks == null || approvalChecks.length == 0 ? null : approvalChecks[approvalChecks.length - 1];
    }

    /**
     * Newest check per name among the checks for the state, newest first.
     */
    @Override
    public List<ApprovalCheck> getLatestApprovalChecks(final AbstractPage page, final PageState pageState)
    {
        final List<ApprovalCheck> approvalChecks = getApprovalChecks(page, pageState);
        return getLatestChecks(approvalChecks);
    }

    @Override
    public List<ApprovalCheck> getLatestApprovalChecksForAnyState(final AbstractPage page)
    {
        final ApprovalCheck[] approvalChecks = approvalCheckDao.getApprovalChecks(page);
        return getLatestChecks(Arrays.asList(approvalChecks));
    }

    /**
     * Keeps the first check seen per name while walking backwards, so the result is newest-first,
     * the reverse of stored order. For example, [A1, B1, A2] gives [A2, B1].
     */
    private List<ApprovalCheck> getLatestChecks(final List<ApprovalCheck> approvalChecks)
    {
        final List<ApprovalCheck> latestApprovalChecks = new ArrayList<ApprovalCheck>();
        final HashSet<String> approvalNames = new HashSet<String>();
        final ListIterator<ApprovalCheck> lIter = approvalChecks.listIterator(approvalChecks.size());
        while (lIter.hasPrevious())
        {
            final ApprovalCheck approvalCheck = lIter.previous();
            if (!approvalNames.contains(approvalCheck.getName()))
            {
                approvalNames.add(approvalCheck.getName());
                latestApprovalChecks.add(approvalCheck);
            }
        }
        return latestApprovalChecks;
    }

    /**
     * Checks are read from the latest version but kept only when recorded at the old page's
     * version, newest per name and newest first.
     */
    @Override
    public List<ApprovalCheck> getOldApprovalChecks(final AbstractPage oldPage, final PageState pageState)
    {
        final AbstractPage page = oldPage.getLatestVersion();
        final List<ApprovalCheck> approvalChecks = new ArrayList<ApprovalCheck>();

        final HashSet<String> approvalNames = new HashSet<String>();
        final List<ApprovalCheck> checks = getApprovalChecks(page, pageState);
        for (final ListIterator<ApprovalCheck> lIter = checks.listIterator(checks.size()); lIter.hasPrevious();)
        {
            final ApprovalCheck checkOnPage = lIter.previous();
            if (checkOnPage.getVersion() == oldPage.getVersion() && !approvalNames.contains(checkOnPage.getName()))
            {
                approvalNames.add(checkOnPage.getName());
                approvalChecks.add(checkOnPage);
            }
        }
        return approvalChecks;
    }

    /**
     * An empty requirement list gives false. Walking newest-first, the newest up-to-date check of
     * each required name decides for that name: one that is not approved (or not rejected, when
     * approve is false) ends the search with false. Older checks of a settled name no longer match
     * the set. Required {A, B} with the newest A still pending gives false. A name with no
     * up-to-date check in the state leaves the set non-empty, which also gives false.
     */
    private boolean hasAllRequiredChecks(final AbstractPage page, final PageState pageState, final List<com.brineren.confluence.workflow.model.Approval> requiredApprovals, final ApprovalCheck[] checks, final boolean approve)
    {
        if (requiredApprovals.size() == 0) return false;

        final HashSet<String> required = makeRequiredSet(requiredApprovals);

        for (int i = checks.length - 1; i >= 0; i--)
        {
            final ApprovalCheck check = checks[i];
            // A null state lets checks from every state count; checks that are not up to date are
            // skipped rather than failing the test.
            if ((pageState == null || check.getStateId() == pageState.getId()) && required.contains(check.getName()) && check.isCheckUpToDate(page, pageState, true))
            {
                if (approve)
                {
                    if (!check.isApproved()) return false;
                }
                else
                {
                    if (!check.isRejected(true)) return false;
                }
                required.remove(check.getName());
                if (required.size() == 0) return true;
            }
        }
        return false;
    }

    /**
     * Loads the full stored history across all states before testing.
     */
    @Override
    public boolean hasAllRequiredChecks(final AbstractPage page, final PageState pageState, final List<com.brineren.confluence.workflow.model.Approval> requiredApprovals,
                                               final boolean approve)
    {
        final ApprovalCheck[] checks = approvalCheckDao.getApprovalChecks(page);
        return hasAllRequiredChecks(page, pageState, requiredApprovals, checks, approve);
    }

    /**
     * Names only, so two required approvals sharing a name collapse into one entry.
     */
    private HashSet<String> makeRequiredSet(final List<com.brineren.confluence.workflow.model.Approval> requiredApprovals)
    {
        final HashSet<String> set = new HashSet<String>(requiredApprovals.size());
        for (final com.brineren.confluence.workflow.model.Approval approval : requiredApprovals)
            set.add(approval.getName());
        return set;
    }

    /**
     * The DAO's latest array is used as-is only when a state is given, the array is non-empty, and
     * its first check belongs to that state; only that first element is checked. Otherwise the
     * full history is used: unfiltered for a null state, or else reduced to the newest check per
     * name from the most recent run of that state.
     */
    @Override
    public List<ApprovalCheck> getApprovalChecks(AbstractPage page, final PageState pageState)
    {
        ApprovalCheck[] checks = approvalCheckDao.getLatestApprovalChecks(page);
        if (checks != null && checks.length > 0 && pageState != null && checks[0].getStateId() == pageState.getId()) return Arrays.asList(checks);

        checks = approvalCheckDao.getApprovalChecks(page);
        if (pageState == null) return Arrays.asList(checks);

        return getApprovalChecksForState(checks, pageState.getId());
    }

    /**
     * Returns the workflow approvals defined for the state that have no completed, up-to-date
     * check. A page without workflows gives an empty list. A WorkflowException is logged and
     * rethrown as an IllegalStateException.
     */
    @Override
    public List<com.brineren.confluence.workflow.model.Approval> getUncompletedApprovals(final AbstractPage page, final PageState pageState)
    {
        final List<com.brineren.confluence.workflow.model.Approval> uncompleted = new ArrayList<com.brineren.confluence.workflow.model.Approval>();
        try
        {
            final PageWorkflows pageWorkflows = workflowAccessor.getWorkflows(page);
            if (pageWorkflows == null) return uncompleted;
            final List<ApprovalCheck> approvalChecks = getApprovalChecks(page, pageState);
            for (final com.brineren.confluence.workflow.model.Approval approval : pageWorkflows.getApprovals(pageState))
                if (!approvalCompleted(approval, approvalChecks, page, pageState)) uncompleted.add(approval);
        }
        catch (final WorkflowException we)
        {
            // On a WorkflowException the list is incomplete, so no result is returned.
            log.error("Could not collect uncompleted approvals on " + page, we);
            throw new IllegalStateException("Could not collect uncompleted approvals on " + page, we);
        }
        return uncompleted;
    }

    /**
     * Any matching check counts, whatever its position in the list: it must be completed, carry
     * the approval's name and be up to date for the page and state.
     */
    private boolean approvalCompleted(final com.brineren.confluence.workflow.model.Approval approval, final List<ApprovalCheck> approvalChecks, final AbstractPage page, final PageState pageState)
    {
        for (final ApprovalCheck approvalCheck : approvalChecks)
            if (approvalCheck.isCompleted() && approvalCheck.getName().equals(approval.getName()) && approvalCheck.isCheckUpToDate(page, pageState, true))
                return true;
        return false;
    }

    /**
     * Returns every check, duplicates included, from the newest contiguous run of checks in this
     * state, in stored order because each one is inserted at the front. With state ids [1, 2, 2,
     * 1, 2] and state 2 the result is only the last check; with state 1 it is only the fourth.
     */
    @Override
    public List<ApprovalCheck> getAllApprovalChecksForState(final ApprovalCheck[] checks, final PageState pageState)
    {
        final List<ApprovalCheck> filteredChecks = new ArrayList<ApprovalCheck>();
        boolean foundAny = false;
        for (int i = checks.length - 1; i >= 0; i--)
        {
            final ApprovalCheck check = checks[i];
            if (check.getStateId() == pageState.getId())
            {
                filteredChecks.add(0, check);
                foundAny = true;
            }
            else if (foundAny) return filteredChecks;
        }

        return filteredChecks;
    }

    /**
     * Same run rule as getAllApprovalChecksForState, but only the newest check per name is kept.
     * Older same-name checks inside the run are skipped without ending the run.
     */
    private List<ApprovalCheck> getApprovalChecksForState(final ApprovalCheck[] checks, final int stateId)
    {
        final List<ApprovalCheck> filteredChecks = new ArrayList<ApprovalCheck>();
        final HashSet<String> checkNames = new HashSet<String>();
        for (int i = checks.length - 1; i >= 0; i--)
        {
            final ApprovalCheck check = checks[i];
            if (check.getStateId() == stateId)
            {
                if (!checkNames.contains(check.getName()))
                {
                    filteredChecks.add(0, check);
                    checkNames.add(check.getName());
                }
            }
            else if (checkNames.size() > 0) return filteredChecks;
        }

        return filteredChecks;
    }

    /**
     * Rebuilds the state's approval and rejection lists from every check whose state id matches,
     * not only the most recent run. A check that is neither rejected nor approved yields partial
     * completions. Each individual approval entry that is approved becomes an approval completion,
     * and any other entry becomes a rejection completion.
     */
    @Override
    public void setApprovalsAndRejections(final AbstractPage page, final PageState pageState)
    {
        final ApprovalCheck[] approvalChecks = approvalCheckDao.getApprovalChecks(page);
        final List<com.brineren.workflow.model.Approval> approvals = new ArrayList<com.brineren.workflow.model.Approval>();
        final List<Rejection> rejections = new ArrayList<Rejection>();
        for (final ApprovalCheck approvalCheck : approvalChecks)
        {
            if (approvalCheck.getStateId() == pageState.getId())
            {
                boolean partial;
                if (approvalCheck.isRejected(true)) partial = false;
                else if (approvalCheck.isApproved()) partial = false;
                else partial = true;

                for (final Approval approver : approvalCheck.getApprovals())
                {
                    if (approver.isApproved())
                    {
                        if (partial)
                            approvals.add(new PartialApprovalCompletion(approvalCheck.getName(), approvalCheck
                                    .getId(), approver.getUserName(), approver.getDate(), approver.getComment(),
                                    approver.getSignatureType()));
                        else
                            approvals.add(new ApprovalCompletion(approvalCheck.getName(), approvalCheck.getId(),
                                    approver.getUserName(), approver.getDate(), approver.getComment(), approver
                                            .getSignatureType()));
                    }
                    else if (partial)
                        rejections.add(new PartialRejectionCompletion(approvalCheck.getName(), approvalCheck.getId(),
                                approver.getUserName(), approver.getDate(), approver.getComment(), approver
                                        .getSignatureType()));
                    else
                        rejections.add(new RejectionCompletion(approvalCheck.getName(), approvalCheck.getId(),
                                approver.getUserName(), approver.getDate(), approver.getComment(), approver
                                        .getSignatureType()));
                }
            }
        }

        // Both lists are replaced even when empty, which clears any values set on the state
        // before.
        pageState.setApprovals(approvals);
        pageState.setRejections(rejections);
    }

    @Override
    public ApprovalCheck[] getApprovalChecksForAnyState(final AbstractPage page)
    {
        return approvalCheckDao.getApprovalChecks(page);
    }

    /**
     * Null when no final id is stored, otherwise its decimal text.
     */
    @Override
    public String getFinalApprovalIdAsString(final AbstractPage page)
    {
        return Objects.toString(approvalCheckDao.getFinalApprovalCheckId(page), null);
    }

    @Override
    public String getApproversNames(final ApprovalCheck approvalCheck)
    {
        return getApproversList(approvalCheck, true);
    }

    @Override
    public String getRejectorsNames(final ApprovalCheck approvalCheck)
    {
        return getApproversList(approvalCheck, false);
    }

    /**
     * Joins the user names of the check's latest approvers (approved or rejecting, chosen by the
     * flag) into one comma-separated string through MiscUtils.
     */
    private String getApproversList(final ApprovalCheck approvalCheck, final boolean approved)
    {
        final List approvers = approvalCheck.getLatestApprovers(approved);
        return MiscUtils.ListToCommaSeparatedList(approvers, new MiscUtils.Extractor()
        {
            @Override
            public String getKey(final Object object)
            {
                return ((Approver) object).getUser();
            }
        });
    }

    /**
     * Clears all three stores for the page: the full history, the latest-checks array and the
     * final id.
     */
    @Override
    public void removeApprovalChecks(final AbstractPage page)
    {
        approvalCheckDao.removeApprovalChecks(page);
        approvalCheckDao.removeLatestApprovalChecks(page);
        approvalCheckDao.clearFinalApprovalId(page);
    }

    @Override
    public ApprovalCheck[] getApprovalChecks(final AbstractPage page)
    {
        return approvalCheckDao.getApprovalChecks(page);
    }

    @Override
    public void saveApprovalChecks(final AbstractPage page, final ApprovalCheck[] checks)
    {
        approvalCheckDao.saveApprovalChecks(page, checks);
    }

    @Override
    public void saveApprovalChecksBeforeLastFinalState(final AbstractPage page)
    {
        // Called when the page enters a final state: every check made so far leads to it.
        approvalCheckDao.saveApprovalChecksBeforeLastFinalState(page, approvalCheckDao.getApprovalChecks(page));
    }

    @Override
    public void saveApprovalChecksBeforeLastFinalState(final AbstractPage page, final ApprovalCheck[] checks)
    {
        approvalCheckDao.saveApprovalChecksBeforeLastFinalState(page, checks);
    }

    /**
     * Only the before-last-final-state snapshot is removed; the full history and the latest array
     * stay.
     */
    @Override
    public void removeApprovalChecksBeforeLastFinalState(final AbstractPage page)
    {
        approvalCheckDao.removeApprovalChecksBeforeLastFinalState(page);
    }

    @Override
    public Integer getFinalApprovalCheckId(final AbstractPage page)
    {
        return approvalCheckDao.getFinalApprovalCheckId(page);
    }

    /**
     * The id is read back by getApprovalCheck(page, id) as a 1-based position in the stored array.
     */
    @Override
    public void setFinalApprovalCheckId(final AbstractPage page, final int approvalCheckId)
    {
        approvalCheckDao.setFinalApprovalCheckId(page, approvalCheckId);
    }

    @Override
    public void clearFinalApprovalId(final AbstractPage page)
    {
        approvalCheckDao.clearFinalApprovalId(page);
    }

    /**
     * The stored history before the last final state; with a state, only that state's checks,
     * the newest per name.
     */
    @Override
    public List<ApprovalCheck> getApprovalChecksBeforeLastFinalState(final AbstractPage page, final PageState pageState)
    {
        final ApprovalCheck[] checks = approvalCheckDao.getApprovalChecksBeforeLastFinalState(page);
        if (pageState == null) return Arrays.asList(checks);
        return getApprovalChecksForState(checks, pageState.getId());
    }

    /**
     * With no current state, the null state makes the lookup cover all states.
     */
    @Override
    public ApprovalCheck getLatestApprovalCheckInCurrentState(final AbstractPage page, final String name)
    {
        return getLatestApprovalCheck(page, getCurrentState(page), name, 0);
    }

    /**
     * Version 0 means no version limit, as in getLatestApprovalCheck.
     */
    @Override
    public ApprovalCheck getLatestApprovalCheckInCurrentState(final AbstractPage page, final String name, final int version)
    {
        return getLatestApprovalCheck(page, getCurrentState(page), name, version);
    }

    @Override
    public List<ApprovalCheck> getLatestApprovalChecks(final AbstractPage page)
    {
        return getLatestApprovalChecks(page, getCurrentState(page));
    }

    /**
     * Like getLatestApprovalChecks(page, state), but only checks made in this very state
     * instance count.
     */
    @Override
    public List<ApprovalCheck> getLatestApprovalChecksStrict(final AbstractPage page, final PageState pageState)
    {
        // getApprovalChecks may hand back the DAO's latest array after checking only its first
        // element's state, so this filter drops any other checks in it that belong to a different
        // state.
        final List<ApprovalCheck> checks = new ArrayList<ApprovalCheck>();
        for (final ApprovalCheck check : getApprovalChecks(page, pageState))
            if (pageState == null || check.getStateId() == pageState.getId()) checks.add(check);
        return getLatestChecks(checks);
    }

    /**
     * Every check made up to and including the given state, in stored order.
     */
    @Override
    public List<ApprovalCheck> getApprovalsPriorToLatestPublishedState(final AbstractPage page, final PageState pageState)
    {
        // The state must not be null here, unlike most other methods. A check is kept when its
        // state id is numerically no larger than the given state's id.
        final List<ApprovalCheck> checks = new ArrayList<ApprovalCheck>();
        for (final ApprovalCheck check : approvalCheckDao.getApprovalChecks(page))
            if (check.getStateId() <= pageState.getId()) checks.add(check);
        return checks;
    }

    /**
     * The page's current state, or null when it has none. Looked up when needed: the state
     * accessor itself uses this accessor.
     */
    private PageState getCurrentState(final AbstractPage page)
    {
        // Resolves the StateAccessor from the plugin container on each call and asks it about the
        // latest version of the page.
        return PluginContainerManager.getComponent(StateAccessor.class).getLatestState(page.getLatestVersion());
    }

    /**
     * Both collaborators are set once in the constructor and never reassigned.
     */
    private final ApprovalCheckDao approvalCheckDao;
    private final WorkflowAccessor workflowAccessor;
}
