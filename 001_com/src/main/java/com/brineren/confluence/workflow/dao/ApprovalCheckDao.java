package com.brineren.confluence.workflow.dao;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflow.model.ApprovalCheck;

/**
 * Per-page storage of three approval lists: all checks, the latest run in one state, and the
 * checks before the last final state.
 */
public interface ApprovalCheckDao {

    ApprovalCheck[] getLatestApprovalChecks(AbstractPage page);

    void saveLatestApprovalChecks(AbstractPage page, ApprovalCheck[] latestApprovalChecks);

    void removeLatestApprovalChecks(AbstractPage page);

    ApprovalCheck[] getApprovalChecksBeforeLastFinalState(AbstractPage page);

    void saveApprovalChecksBeforeLastFinalState(AbstractPage page, ApprovalCheck[] latestApprovalChecks);

    void removeApprovalChecksBeforeLastFinalState(AbstractPage page);

    ApprovalCheck[] getApprovalChecks(AbstractPage page);

    void saveApprovalChecks(AbstractPage page, ApprovalCheck[] approvals);

    void removeApprovalChecks(AbstractPage page);

    /**
     * Sets an Integer that is used to know which item in the list of approvals is the final one.
     *
     * @param page              the page to save to
     * @param approvalCheckId the ID of the final approval.
     */
    void setFinalApprovalCheckId(AbstractPage page, int approvalCheckId);

    /**
     * Returns the final approval ID.
     *
     * @param page the page to get from
     * @return the ID of the final approval.
     */
    public Integer getFinalApprovalCheckId(AbstractPage page);

    /**
     * Clears what setFinalApprovalCheckId stored, so getFinalApprovalCheckId returns null
     * afterwards.
     */
    void clearFinalApprovalId(AbstractPage page);

    /**
     * Marks that the attachment ID migration has run for a page. This interface has no way to
     * unset the mark.
     */
    boolean isAttachmentIDsMigrated(AbstractPage page);

    void setAttachmentIDsMigrated(AbstractPage page);

}
