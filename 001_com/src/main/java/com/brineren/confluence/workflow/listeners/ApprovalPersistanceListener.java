/*
 * Keeps the stored approval checks of a page in step with the page after edits and attachment
 * changes. Each handler takes the page from the event and stops early when its space resets
 * approvals on page update. Otherwise it loads the approval checks for the page's latest state,
 * rewrites either the checked version or the checked attachment list on each one, and saves each
 * through the approval manager. A failure to save one check is logged and the loop goes on to the
 * next, so one bad check does not block the others.
 */
package com.brineren.confluence.workflow.listeners;

import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.events.WorkflowAttachmentChangedEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentRemoveEvent;
import com.brineren.confluence.workflow.model.ApprovalCheck;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens for {@link PageUpdateEvent}s and {@link WorkflowAttachmentEvent}s so we can keep version and attachment
 * information about {@link ApprovalCheck}s up to date.
 */
public class ApprovalPersistanceListener {
    private static final Logger log = LoggerFactory.getLogger(ApprovalPersistanceListener.class);

    protected final PageManager pageManager;
    protected final ApprovalAccessor approvalAccessor;
    protected final StateAccessor stateAccessor;
    protected final ApprovalManager approvalManager;
    protected final WorkflowConfigurationManager workflowConfigurationManager;
    protected final AttachmentManager attachmentManager;

    /**
     * All collaborators are injected and kept final; the listener holds no state of its own
     * between events.
     */
    public ApprovalPersistanceListener(PageManager pageManager, ApprovalManager approvalManager,
            ApprovalAccessor approvalAccessor, StateAccessor stateAccessor,
            WorkflowConfigurationManager workflowConfigurationManager, AttachmentManager attachmentManager) {
        super();
        this.pageManager = pageManager;
        this.approvalAccessor = approvalAccessor;
        this.stateAccessor = stateAccessor;
        this.approvalManager = approvalManager;
        this.workflowConfigurationManager = workflowConfigurationManager;
        this.attachmentManager = attachmentManager;
    }

    /**
     * Re-stamps each approval check of the page's latest state with the new page version, so a
     * check recorded at version 4 reads version 5 after an edit that produces version 5.
     */
    public void handle(PageUpdateEvent event) {
        AbstractPage page = (AbstractPage) event.getContent();

        // When the space resets approvals on update, the checks are not carried forward, so there
        // is nothing to re-stamp.
        if (workflowConfigurationManager.isPageUpdateApprovalReset(page.getSpaceKey()))
            return;

        PageState pageState = stateAccessor.getLatestState(page);

        List<ApprovalCheck> approvalChecks = approvalAccessor.getApprovalChecks(page, pageState);

        for (ApprovalCheck approvalCheck : approvalChecks) {
            if (log.isDebugEnabled())
                log.debug("Updating page version, approval: " + approvalCheck.getName() + " page: " + page.getId()
                        + " oldVersion: " + approvalCheck.getVersion() + " newVersion: " + page.getVersion());

            approvalCheck.setVersion(page.getVersion());
            try {
                approvalManager.updateApprovalCheck(page, approvalCheck);
            } catch (WorkflowException e) {
                log.error("Error trying to update page version on approval.  Page: " + page + " approval: "
                        + approvalCheck, e);
            }
        }
    }


    /**
     * Replaces the checked attachment list on each approval check of the latest state with the
     * page's current latest attachment versions.
     */
    public void handle(WorkflowAttachmentEvent event) {
        // Changed events are ignored entirely; only the other attachment events refresh the lists.
        if (event instanceof WorkflowAttachmentChangedEvent) {
            return;
        }

        AbstractPage page = (AbstractPage) event.getContent();

        if (workflowConfigurationManager.isPageUpdateApprovalReset(page.getSpaceKey()))
            return;

        PageState pageState = stateAccessor.getLatestState(page);

        List<ApprovalCheck> approvalChecks = approvalAccessor.getApprovalChecks(page, pageState);

        List<Attachment> latestAttachments = attachmentManager.getLatestVersionsOfAttachments(page);
        // The removed attachment is taken out of the fetched list so it is not recorded as
        // checked; this needs the returned list to accept remove, and the match is made by equals.
        if (event instanceof WorkflowAttachmentRemoveEvent) {
            latestAttachments.remove(event.getAttachment());
        }

        for (ApprovalCheck approvalCheck : approvalChecks) {
            if (log.isDebugEnabled())
                log.debug("Updating checked attachments, approval: " + approvalCheck.getName() + " page: "
                        + page.getId() + " oldAttachments: " + Arrays.asList(approvalCheck.getAttachments())
                        + " newAttachments: " + latestAttachments);

            // The same list instance is handed to every check in the loop.
            approvalCheck.setAttachments(latestAttachments);
            try {
                approvalManager.updateApprovalCheck(page, approvalCheck);
            } catch (WorkflowException e) {
                log.error("Error trying to update page attachments on approval.  Page: " + page + " approval: "
                        + approvalCheck, e);
            }            
        }
    }

}
