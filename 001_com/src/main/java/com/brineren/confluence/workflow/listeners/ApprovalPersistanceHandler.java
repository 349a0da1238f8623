/*
 * Keeps a page's latest approval checks in step with page edits and attachment changes. Both
 * handle methods load the page's latest approval checks and stop when there are none. If the
 * page's space is configured so that updates reset approvals, they publish an ApprovalsResetEvent
 * carrying the page's latest state and leave the checks alone. Otherwise they overwrite the page
 * version or attachment list stored on each check and save it through approvalManager.
 */
package com.brineren.confluence.workflow.listeners;

import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.events.ApprovalsResetEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentChangedEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentRemoveEvent;
import com.brineren.confluence.workflow.model.ApprovalCheck;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ApprovalPersistanceHandler {

    private static final Logger log = LoggerFactory.getLogger(ApprovalPersistanceHandler.class);
    protected final ApprovalAccessor approvalAccessor;
    protected final StateAccessor stateAccessor;
    protected final ApprovalManager approvalManager;
    protected final WorkflowConfigurationManager workflowConfigurationManager;
    protected final AttachmentManager attachmentManager;
    protected final EventPublisher eventPublisher;

    public ApprovalPersistanceHandler(ApprovalManager approvalManager,
                                      ApprovalAccessor approvalAccessor,
                                      StateAccessor stateAccessor,
                                      WorkflowConfigurationManager workflowConfigurationManager,
                                      @ComponentImport AttachmentManager attachmentManager,
                                      @ComponentImport EventPublisher eventPublisher) {
        this.approvalAccessor = approvalAccessor;
        this.stateAccessor = stateAccessor;
        this.approvalManager = approvalManager;
        this.workflowConfigurationManager = workflowConfigurationManager;
        this.attachmentManager = attachmentManager;
        this.eventPublisher = eventPublisher;
    }

    public void handle(PageUpdateEvent event) {
        // The content must be an AbstractPage; any other content type makes this cast throw
        // ClassCastException.
        AbstractPage page = (AbstractPage) event.getContent();
        List<ApprovalCheck> approvalChecks = approvalAccessor.getLatestApprovalChecks(page);

        if (CollectionUtils.isEmpty(approvalChecks))
            return;

        // The setting is read per space key, so spaces can differ: false keeps the existing checks
        // and refreshes them, true resets them through the event below.
        if (!workflowConfigurationManager.isPageUpdateApprovalReset(page.getSpaceKey())) {
            for (ApprovalCheck approvalCheck : approvalChecks) {
                if (log.isDebugEnabled())
                    log.debug("Updating page version, approval: " + approvalCheck.getName() + " page: " + page.getId() + " oldVersion: " + approvalCheck.getVersion() + " newVersion: " + page.getVersion());
                // If a check was recorded against version 4 and the edit produced version 5, the
                // check now stores 5.
                approvalCheck.setVersion(page.getVersion());

                // The exception is caught per check, so one failed save is logged and the
                // remaining checks are still updated.
                try {
                    approvalManager.updateApprovalCheck(page, approvalCheck);
                } catch (WorkflowException e) {
                    log.error("Error trying to update page version on approval.  Page: " + page + " approval: " + approvalCheck, e);
                }
            }
        }else{
            // No check is modified on this path; whatever handles the reset event gets the page
            // and its current state.
            eventPublisher.publish(new ApprovalsResetEvent(page, stateAccessor.getLatestState(page)));
        }
    }

    public void handle(WorkflowAttachmentEvent event) {
        // AttachmentTrashedListener announces each trashed attachment with both a remove and a
        // changed event. Returning on changed events means that attachment is processed once,
        // through the remove event.
        if (event instanceof WorkflowAttachmentChangedEvent)
            return;

        AbstractPage page = (AbstractPage) event.getContent();
        List<ApprovalCheck> approvalChecks = approvalAccessor.getLatestApprovalChecks(page);

        if (CollectionUtils.isEmpty(approvalChecks))
            return;

        if (!workflowConfigurationManager.isPageUpdateApprovalReset(page.getSpaceKey())) {
            List<Attachment> latestAttachments = attachmentManager.getLatestVersionsOfAttachments(page);
            // On a remove event, the removed attachment is dropped from the fetched list before
            // storing, so the checks do not record it. If it is not in the list, the list is
            // stored unchanged.
            if (event instanceof WorkflowAttachmentRemoveEvent)
                latestAttachments.remove(event.getAttachment());

            for (ApprovalCheck approvalCheck : approvalChecks) {
                if (log.isDebugEnabled())
                    log.debug("Updating checked attachments, approval: " + approvalCheck.getName() + " page: " + page.getId() + " oldAttachments: " + Arrays.asList(approvalCheck.getAttachments()) + " newAttachments: " + latestAttachments);
                // Every check receives the same list object, which holds the page's latest
                // attachment versions.
                approvalCheck.setAttachments(latestAttachments);

                try {
                    approvalManager.updateApprovalCheck(page, approvalCheck);
                } catch (WorkflowException e) {
                    log.error("Error trying to update page attachments on approval.  Page: " + page + " approval: " + approvalCheck, e);
                }
            }
        }else{
            eventPublisher.publish(new ApprovalsResetEvent(page, stateAccessor.getLatestState(page)));
        }
    }
}
