/*
 * Removes workflow-related data from pages and spaces by handing each step to the injected
 * managers and accessors. clearPageWorkflowHistory always detaches the page's workflow. It can
 * first clean the workflow's parameter values, and afterwards it can purge stored states,
 * approvals, contributors, read-ack records, messages, document activity and content properties.
 * clearSpaceRolesHistory removes a space's approval roles. clearUserMessages removes user messages
 * for a set of pages, but only while a dark feature is enabled. The class keeps no state beyond
 * its collaborators.
 */
package com.brineren.confluence.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.contributors.ContributorsManager;
import com.brineren.confluence.dataextractor.DataExtractorManager;
import com.brineren.confluence.documentActivity.service.DocumentActivityService;
import com.brineren.confluence.messaging.PageMessageManager;
import com.brineren.confluence.readack.activity.ReadAckActivityManager;
import com.brineren.confluence.readack.service.ReadAckConfigManager;
import com.brineren.confluence.readack.service.ReadAckManager;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.ApprovalRolesManager;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowreports.ActivityManager;
import com.brineren.workflow.model.WorkflowParameter;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ClearWorkflowHistoryService {
    private static final Logger log = LoggerFactory.getLogger(ClearWorkflowHistoryService.class);

    private final StateAccessor stateAccessor;
    private final ApprovalAccessor approvalAccessor;
    private final AdhocWorkflowManager adhocWorkflowManager;
    private final ActivityManager activityManager;
    private final DataExtractorManager dataExtractorManager;
    private final ReadAckConfigManager readAckConfigManager;
    private final ReadAckManager readAckManager;
    private final ContributorsManager contributorsManager;
    private final ReadAckActivityManager readAckActivityManager;
    private final PageMessageManager pageMessageManager;
    private final InternalWorkflowParameterManager workflowParameterManager;
    private final ApprovalRolesManager approvalRolesManager;
    private final DarkFeatureManager darkFeatureManager;
    private final DocumentActivityService documentActivityService;

    public ClearWorkflowHistoryService(
            StateAccessor stateAccessor,
            ApprovalAccessor approvalAccessor,
            AdhocWorkflowManager adhocWorkflowManager,
            ActivityManager activityManager,
            DataExtractorManager dataExtractorManager,
            ReadAckConfigManager readAckConfigManager,
            ReadAckManager readAckManager,
            ReadAckActivityManager readAckActivityManager,
            ContributorsManager contributorsManager,
            PageMessageManager pageMessageManager,
            InternalWorkflowParameterManager workflowParameterManager,
            ApprovalRolesManager approvalRolesManager,
            @ComponentImport DarkFeatureManager darkFeatureManager,
            DocumentActivityService documentActivityService) {
        this.stateAccessor = stateAccessor;
        this.approvalAccessor = approvalAccessor;
        this.adhocWorkflowManager = adhocWorkflowManager;
        this.activityManager = activityManager;
        this.dataExtractorManager = dataExtractorManager;
        this.readAckConfigManager = readAckConfigManager;
        this.readAckActivityManager = readAckActivityManager;
        this.readAckManager = readAckManager;
        this.contributorsManager = contributorsManager;
        this.pageMessageManager = pageMessageManager;
        this.workflowParameterManager = workflowParameterManager;
        this.approvalRolesManager = approvalRolesManager;
        this.darkFeatureManager = darkFeatureManager;
        this.documentActivityService = documentActivityService;
    }

    /**
     * Returns true unconditionally. The outcome of the removal is not checked.
     */
    public boolean clearSpaceRolesHistory(String spaceKey) {
        approvalRolesManager.removeApprovalRoles(spaceKey);
        return true;
    }

    /**
     * Returns true unless removeData is set. In that case the result comes from clearing the
     * content properties, which is the last step.
     */
    public boolean clearPageWorkflowHistory(AbstractPage page, boolean removeData, boolean removeMetadata) throws WorkflowException {
        // Parameter values are cleaned while the page workflow can still be looked up, that is,
        // before removeWorkflow runs below.
        if (removeMetadata) {
            Workflow pageWorkflow = adhocWorkflowManager.getPageWorkflow(page);
            for (WorkflowParameter param : pageWorkflow.getWorkflowParameters()) {
                workflowParameterManager.cleanPageWorkflowParameterValue(page, param);
            }
        }
        // The workflow is detached whatever the flags are. With both flags false, this is the
        // method's only effect.
        adhocWorkflowManager.removeWorkflow(page);

        // Purges the per-page records in a fixed sequence. An exception from any step stops all
        // later steps, including the content-property clearing.
        if (removeData) {
            stateAccessor.removeStates(page);
            approvalAccessor.removeApprovalChecks(page);
            contributorsManager.deleteContributors(page);
            readAckManager.removeReadAckUserRecords(page);
            readAckConfigManager.removeReadAckConfig(page);
            readAckActivityManager.removeReadAckActivities(page);
            activityManager.clearRecentActivityDateCache(page);
            pageMessageManager.removePageMessages(page);
            // orElse(true) treats an unknown flag as set. Document activity is therefore deleted
            // only when the listener-disabled flag is known and is false for all users.
            if (!darkFeatureManager.isEnabledForAllUsers("brineren.workflows.newactivity.listener.disabled").orElse(true)) {
                documentActivityService.deleteByContentId(page.getId());
            }
            // The content-property result becomes the method's return value. None of the earlier
            // steps returns anything to check.
            return dataExtractorManager.clearAllContentProperties(page);
        }
        return true;
    }

    /**
     * Does nothing unless the clear-user-messages dark feature is enabled for all users. The page
     * ids are passed through unchanged.
     */
    public void clearUserMessages(List<String> pageIds) {
        if (darkFeatureManager.isFeatureEnabledForAllUsers("brineren.workflows.clear.page.user.messages")) {
            log.debug(
                    "Dark feature {} is enabled. Clearing user messages for pages {}",
                    "brineren.workflows.clear.page.user.messages",
                    pageIds);

            pageMessageManager.removeUserMessages(pageIds);
        }
    }
}
