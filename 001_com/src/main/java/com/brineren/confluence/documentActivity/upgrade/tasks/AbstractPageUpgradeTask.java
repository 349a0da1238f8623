package com.brineren.confluence.documentActivity.upgrade.tasks;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.ao.entity.ActivityRecordOrigin;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.service.DocumentActivityService;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.ContentUpgrade;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.Status;
import com.brineren.confluence.documentActivity.upgrade.service.DocumentActivityUpgradeService;
import com.brineren.confluence.documentActivity.upgrade.support.commands.UpgradeLog;
import com.brineren.confluence.documentActivity.upgrade.support.model.UpgradeLogData;
import com.brineren.confluence.documentActivity.upgrade.utils.SupportPackageFile;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivity;
import com.brineren.confluence.documentActivity.usecases.contracts.ValidateDocumentActivity;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.util.PackageFileUtil;
import com.brineren.confluence.util.ReadWriteTransactionService;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.workflow.StateService;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrades or pre-checks one page or blog post and reports the result as a ContentUpgrade. The
 * isUpgrading flag picks the mode: a pre-check generates and validates activities but never stores
 * them.
 */
public class AbstractPageUpgradeTask {

    private static final Logger log = LoggerFactory.getLogger(AbstractPageUpgradeTask.class);
    private final AbstractPage content;
    private final ValidateDocumentActivity validateDocumentActivity;
    private final GenerateDocumentActivity generateDocumentActivity;
    private final ReadWriteTransactionService readWriteTransactionService;
    private final DocumentActivityService documentActivityService;
    private final DocumentActivityUpgradeService documentActivityUpgradeService;
    private final StateService stateService;
    private final StateAccessor stateAccessor;
    private final ApprovalAccessor approvalAccessor;
    private final boolean isUpgrading;
    private final UpgradeLog upgradeLog;

    /**
     * Constructor for the AbstractPageUpgradeTask.
     *
     * @param content                    Abstract page to be upgraded or pre-checked
     * @param validateDocumentActivity   Use case to validate the document activity
     * @param generateDocumentActivity   Use case to generate the document activity
     * @param readWriteTransactionService Transaction service
     * @param documentActivityService    Document activity service
     * @param documentActivityUpgradeService Document activity upgrade service
     * @param supportPresenter           Support presenter
     * @param stateService               State service
     * @param stateAccessor              State accessor
     * @param approvalAccessor           Approval accessor
     * @param isUpgrading                Flag that defines if it is an upgrade or a pre-check task
     */
    public AbstractPageUpgradeTask(AbstractPage content, ValidateDocumentActivity validateDocumentActivity,
                                   GenerateDocumentActivity generateDocumentActivity, ReadWriteTransactionService readWriteTransactionService,
                                   DocumentActivityService documentActivityService, DocumentActivityUpgradeService documentActivityUpgradeService,
                                   SupportPresenter supportPresenter, StateService stateService, StateAccessor stateAccessor,
                                   ApprovalAccessor approvalAccessor, boolean isUpgrading) {
        this.content = content;
        this.isUpgrading = isUpgrading;
        this.validateDocumentActivity = validateDocumentActivity;
        this.generateDocumentActivity = generateDocumentActivity;
        this.readWriteTransactionService = readWriteTransactionService;
        this.documentActivityService = documentActivityService;
        this.documentActivityUpgradeService = documentActivityUpgradeService;
        this.stateAccessor = stateAccessor;
        this.stateService = stateService;
        this.approvalAccessor = approvalAccessor;
        this.upgradeLog = new UpgradeLog(supportPresenter);
    }

    /**
     * Runs the upgrade or the pre-check for a single page/blogpost
     *
     * @return Content upgrade domain entity
     */
    public ContentUpgrade run() {
        List<String> messages = new ArrayList<>();
        ContentUpgrade contentUpgrade = new ContentUpgrade();
        // A mutable holder is needed because the flag is set inside the transaction lambda. It
        // starts false, so an exception before any set leaves the page marked as failed.
        final AtomicBoolean successfulProcessed = new AtomicBoolean(false);
        try {
            // Only this page's support folder is cleared, so the files that earlier runs wrote for
            // other pages of the space stay in its support package.
            PackageFileUtil.deleteFolder(SupportPackageFile.getDataBasePath(content.getSpaceKey(), content.getId()));

            log.debug(MessageFormat.format("Page {0} ({1}) processing...", content.getTitle(), content.getId()));
            // Run this operation in a read/write transaction
            readWriteTransactionService.executeInReadWriteTransaction(() -> {
                // Existing activity for the page counts as success and ends the work here. The
                // pending flag is removed even in pre-check mode, unlike the normal path further
                // down.
                if (!documentActivityService.getById(content).isEmpty()) {
                    log.debug(MessageFormat.format("Page {0} ({1}) already upgraded: skipping.", content.getTitle(), content.getId()));
                    successfulProcessed.set(true);
                    documentActivityUpgradeService.removePageUpgradePendingFlag(content);
                    return null;
                }

                // Errors are rethrown so the transaction rolls back. The outer catch then records
                // them in messages and marks the page as failed.
                try {
                    // -- Step 1: Generate the activities
                    List<Activity> activities = generateDocumentActivity.generate(content);
                    boolean successfulValidation;

                    // -- Step 2: Validate the activities generated and, when upgrading, store them
                    successfulValidation = validateDocumentActivity.validate(content, activities, true, SupportPackageFile.getDataBasePath(content.getSpaceKey(), content.getId()));
                    // A failed validation stores nothing and marks the page as failed.
                    if (!successfulValidation) {
                        handleError(messages, MessageFormat.format("Validation of the generated activities failed for the content with id {0}", content.getId()), null);
                        successfulProcessed.set(false);
                        return null;
                    }
                    if (successfulValidation && isUpgrading) {
                        // Store activities
                        activities.forEach(act -> documentActivityService.create(act, ActivityRecordOrigin.ORIGIN_UPGRADE));

                        // Store extra content properties
                        storeNewContentProperties();
                    }
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }

                successfulProcessed.set(true);
                if (isUpgrading) {
                    // Flag the content as upgraded
                    documentActivityUpgradeService.removePageUpgradePendingFlag(content);
                }

                return null;
            });

        } catch (Exception ex) {
            // This covers failures from the folder deletion, the skip path and the transaction
            // call itself. The page is then marked as failed.
            successfulProcessed.set(false);
            handleError(messages, MessageFormat.format("There has been an error doing the upgrade/pre-check process for the content with id {0}", content.getId()), ex);
        }

        // -- Step 3: set the output domain entity for upgrade or pre-check
        contentUpgrade.setContentId(content.getId());
        if (successfulProcessed.get()) {
            contentUpgrade.setStatus(Status.getSuccessStatus(isUpgrading));
        } else {
            // In case of failure, generate a support package with the error messages
            if (!messages.isEmpty()) {
                try {
                    upgradeLog.generateSupportFile(UpgradeLogData.builder().messages(messages).build(), SupportPackageFile.generatePageBaseFolder(content.getSpaceKey(), content.getId()));
                } catch (IOException e) {
                    // A failure to write the support package is only logged and does not change
                    // the returned status.
                    log.error("Error during the creation of the support package", e);
                }
            }
            contentUpgrade.setStatus(Status.getFailStatus(isUpgrading));
            // The support link is per space; the space's package holds this page's folder.
            contentUpgrade.setSupport("/rest/cw/2/documentactivity/upgrade/support/" + content.getSpaceKey());
        }

        log.debug("Upgrade task finished for content " + content.getId());
        return contentUpgrade;
    }

    /**
     * Adds the message and, when an exception is given, its full stack trace. Each error therefore
     * adds one or two entries.
     */
    private void handleError(List<String> messages, String message, Exception ex) {
        messages.add(message);

        if (ex != null) {
            messages.add(ExceptionUtils.getStackTrace(ex));
        }

        if (ex != null) {
            log.error(message, ex);
        } else {
            log.error(message);
        }
    }

    /**
     * Records the published state as the latest final state, then saves the approvals made before
     * it. A page with no published state skips the first step, but the previous-state lookup still
     * runs with null.
     */
    private void storeNewContentProperties() {
        // Store the published state as the latest final state
        PageState publishedState = (PageState) stateService.getPublishedState(content);
        if (publishedState != null) {
            // The page is taken from the state itself rather than from content.
            stateAccessor.setLatestFinalState(publishedState.getPage(), publishedState);
        }

        // Save the approvals prior to the latest published state, if any
        PageState previousStateToFinalState = stateAccessor.getPreviousStateToFinalState(content, publishedState);
        if (previousStateToFinalState != null) {
            List<ApprovalCheck> approvals = approvalAccessor.getApprovalsPriorToLatestPublishedState(content, previousStateToFinalState);
            // A null or empty list saves nothing; toArray with a zero-length array returns a
            // correctly typed array of the needed size.
            if (approvals != null && !approvals.isEmpty()) {
                approvalAccessor.saveApprovalChecksBeforeLastFinalState(content, approvals.toArray(new ApprovalCheck[0]));
            }
        }
    }
}
