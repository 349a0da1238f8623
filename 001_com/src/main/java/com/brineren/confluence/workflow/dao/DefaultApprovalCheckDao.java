/*
 * Stores a page's approval checks as text content properties under fixed keys. It keeps three
 * lists: the full history, the trailing run of checks in the newest state, and a snapshot of the
 * checks before the last final state. Subclasses turn an array into text and back; this class only
 * moves that text to and from the property manager. Reading a missing or blank property gives
 * ApprovalCheck.EMPTY_ARRAY. The final approval ID and an attachment-ID migration marker sit in
 * separate string properties on the same page.
 */
package com.brineren.confluence.workflow.dao;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.dataextractor.ComalaPropertiesSetManager;
import com.brineren.confluence.workflow.model.ApprovalCheck;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DefaultApprovalCheckDao implements ApprovalCheckDao {

    private static final Logger log = LoggerFactory.getLogger(DefaultApprovalCheckDao.class);

    /**
     * These are the property keys under which each list and marker is stored; changing a value
     * leaves data already saved under the old key unread.
     */
    public static final String LATEST_APPROVALS_KEY = "com.brineren.workflow.approvals.latest";
    public static final String PRE_LAST_FINAL_STATE_APPROVALS_KEY = "com.brineren.workflow.approvals.pre.final";
    public static final String APPROVALS_KEY = "com.brineren.workflow.approvals";
    public static final String FINAL_APPROVAL_KEY = "com.brineren.workflow.approvals.final.key";
    public static final String FINAL_APPROVAL_ID_KEY = "com.brineren.workflow.approvals.key";
    private static final String ATTACHMENT_ID_UPGRADE_KEY = "com.brineren.workflow.attachmentIDs.updated";

    /**
     * Subclasses use this accessor when deserializing.
     */
    protected final UserAccessor userAccessor;
    private final ComalaPropertiesSetManager contentPropertyManager;

    public DefaultApprovalCheckDao(UserAccessor userAccessor, ComalaPropertiesSetManager contentPropertyManager) {
        this.userAccessor = userAccessor;
        this.contentPropertyManager = contentPropertyManager;
    }

    @Override
    public ApprovalCheck[] getLatestApprovalChecks(AbstractPage page) {
        String latestXml = getRawLatestApprovalChecks(page);
        if (StringUtils.isNotBlank(latestXml)) {
            // Passing true allows one repair-and-reparse attempt on malformed text, as the SAX
            // subclass does.
            return deserializeApprovals(page, latestXml, true);
        }
        return ApprovalCheck.EMPTY_ARRAY;
    }

    @Override
    public ApprovalCheck[] getApprovalChecks(AbstractPage page) {
        String rawchecks = getRawChecks(page);
        // Blank means null, empty or whitespace only; all three give the empty array.
        if (!StringUtils.isNotBlank(rawchecks)) {
            return ApprovalCheck.EMPTY_ARRAY;
        }
        return deserializeApprovals(page, rawchecks, true);
    }

    @Override
    public ApprovalCheck[] getApprovalChecksBeforeLastFinalState(AbstractPage page) {
        String latestXml = getRawApprovalChecksBeforeLastFinalState(page);
        if (StringUtils.isNotBlank(latestXml)) {
            return deserializeApprovals(page, latestXml, true);
        }
        return ApprovalCheck.EMPTY_ARRAY;
    }

    @Override
    public void saveLatestApprovalChecks(AbstractPage page, ApprovalCheck[] latestApprovalChecks) {
        saveRawLatestApprovalChecks(page, serializeApprovals(latestApprovalChecks));
    }

    @Override
    public void saveApprovalChecks(AbstractPage page, ApprovalCheck[] approvals) {
        String xml = null;
        // Convert array to XML
        if (approvals == null || approvals.length == 0) {
            xml = null;
        } else {
            xml = serializeApprovals(approvals);

            // get latest approvals in a different entity (but with same nature)
            int i = 0;
            // Walks back from the last check while each check has the same state ID as the one
            // before it; the i > 0 bound keeps i - 1 in range. For state IDs [1, 2, 2, 3, 3], i
            // stops at 3, which gives length 2 and latest [3, 3]. If every ID matches, i reaches 0
            // and the whole array is copied.
            for (i = approvals.length - 1; i > 0 && approvals[i].getStateId() == approvals[i - 1].getStateId(); i--) {
                ;
            }
            int length = approvals.length - i;
            ApprovalCheck[] latestApprovalChecks = new ApprovalCheck[length];
            System.arraycopy(approvals, i, latestApprovalChecks, 0, length);
            saveLatestApprovalChecks(page, latestApprovalChecks);
        }

        saveRawApprovals(page, xml);
    }

    @Override
    public void saveApprovalChecksBeforeLastFinalState(AbstractPage page, ApprovalCheck[] latestApprovalChecks) {
        saveRawApprovalChecksBeforeLastFinalState(page, serializeApprovals(latestApprovalChecks));
    }

    /**
     * The flag tells the implementation whether it may try a repair and parse again; the SAX
     * subclass passes false on its retry, so the repair is tried at most once.
     */
    protected abstract ApprovalCheck[] deserializeApprovals(AbstractPage page, String rawchecks, boolean tryFixingAmpersandError);

    protected abstract ApprovalCheck deserializeApproval(AbstractPage page, String rawchecks, boolean tryFixingAmpersandError);

    protected abstract String serializeApprovals(ApprovalCheck[] approvals);

    protected abstract String serializeApproval(ApprovalCheck approval);

    /**
     * Returns the final approval ID.
     *
     * @param page the page to get from
     * @return the ID of the final approval.
     */
    @Override
    public Integer getFinalApprovalCheckId(AbstractPage page) {
        // NumberUtils.createInteger returns null when the property is absent and throws
        // NumberFormatException for non-numeric text. It decodes through Integer.decode, so a
        // stored "10" gives 10.
        return NumberUtils.createInteger(contentPropertyManager.getStringProperty(page, FINAL_APPROVAL_ID_KEY));
    }

    /**
     * Sets an Integer that is used to know which item in the list of approvals is the final one.
     *
     * @param page the page to save to
     * @param id   the ID of the final approval.
     */
    @Override
    public void setFinalApprovalCheckId(AbstractPage page, int id) {
        // The ID is written in plain decimal, so getFinalApprovalCheckId reads back the same
        // value; for example, 7 is stored as "7".
        contentPropertyManager.setStringProperty(page, FINAL_APPROVAL_ID_KEY, Integer.toString(id));
    }

    @Override
    public void clearFinalApprovalId(AbstractPage page) {
        contentPropertyManager.removeProperty(page, FINAL_APPROVAL_KEY);
        contentPropertyManager.removeProperty(page, FINAL_APPROVAL_ID_KEY);
    }

    /**
     * Reads and writes for each list go through these private helpers, which pair each list with
     * its key.
     */
    private String getRawLatestApprovalChecks(AbstractPage page) {
        return contentPropertyManager.getTextProperty(page, LATEST_APPROVALS_KEY);
    }

    private void saveRawLatestApprovalChecks(AbstractPage page, String xml) {
        contentPropertyManager.setTextProperty(page, LATEST_APPROVALS_KEY, xml);
    }

    @Override
    public void removeLatestApprovalChecks(AbstractPage page) {
        contentPropertyManager.removeProperty(page, LATEST_APPROVALS_KEY);
    }

    private String getRawApprovalChecksBeforeLastFinalState(AbstractPage page) {
        return contentPropertyManager.getTextProperty(page, PRE_LAST_FINAL_STATE_APPROVALS_KEY);
    }

    private void saveRawApprovalChecksBeforeLastFinalState(AbstractPage page, String xml) {
        contentPropertyManager.setTextProperty(page, PRE_LAST_FINAL_STATE_APPROVALS_KEY, xml);
    }

    @Override
    public void removeApprovalChecksBeforeLastFinalState(AbstractPage page) {
        contentPropertyManager.removeProperty(page, PRE_LAST_FINAL_STATE_APPROVALS_KEY);
    }

    private String getRawChecks(AbstractPage page) {
        return contentPropertyManager.getTextProperty(page, APPROVALS_KEY);
    }

    private void saveRawApprovals(AbstractPage page, String xml) {
        contentPropertyManager.setTextProperty(page, APPROVALS_KEY, xml);
    }

    @Override
    public void removeApprovalChecks(AbstractPage page) {
        contentPropertyManager.removeProperty(page, APPROVALS_KEY);
    }

    // The presence of this property marks that the attachment ID migration already ran for the page.
    @Override
    public boolean isAttachmentIDsMigrated(AbstractPage page) {
        return contentPropertyManager.getStringProperty(page, ATTACHMENT_ID_UPGRADE_KEY) != null;
    }

    @Override
    public void setAttachmentIDsMigrated(AbstractPage page) {
        // Any non-null value marks the page; isAttachmentIDsMigrated checks only that the property
        // is present, not the "true" written here.
        contentPropertyManager.setStringProperty(page, ATTACHMENT_ID_UPGRADE_KEY, Boolean.TRUE.toString());
    }

}
