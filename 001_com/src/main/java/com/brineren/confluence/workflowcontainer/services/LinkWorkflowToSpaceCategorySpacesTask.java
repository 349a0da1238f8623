/*
 * Links one workflow to each given space key in turn, as a long-running task that reports
 * progress. Before the loop it reads the spaces already linked to the workflow once. Each key is
 * then checked: it fails if space workflows are not allowed there or if the workflow is already
 * linked, and otherwise the workflow is activated in its own transaction callback. Successes and
 * failures are counted and the progress status is updated after every key. At the end the task is
 * marked successful only when no key failed.
 */
package com.brineren.confluence.workflowcontainer.services;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.workflow.template.LinkedTemplateManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LinkWorkflowToSpaceCategorySpacesTask extends ConfluenceAbstractLongRunningTask {

    private static final Logger log = LoggerFactory.getLogger( LinkWorkflowToSpaceCategorySpacesTask.class );

    /**
     * The counters below start at zero and are changed only in runInternal, and they are never
     * reset.
     */
    private final String workflowHandle;
    private final List<String> spaceKeys;
    private int spaceCount = 0;
    private int linkedCount = 0;
    private int errorCount = 0;
    /**
     * This list is filled at the start of runInternal and read by
     * hasThisSpaceTheGlobalWorkflowLinked, and it stays null until runInternal starts.
     */
    private List<String> alreadyLinkedSpaces;

    private final LinkedTemplateManager linkedTemplateManager;
    private final TransactionTemplate transactionTemplate;
    private final WorkflowService workflowService;
    private final WorkflowConfigurationManager workflowConfigurationManager;


    public LinkWorkflowToSpaceCategorySpacesTask(String workflowHandle, LinkedTemplateManager linkedTemplateManager,
                                                 List<String> spaceKeys, TransactionTemplate transactionTemplate,
                                                 WorkflowService workflowService, WorkflowConfigurationManager workflowConfigurationManager){
        this.workflowHandle = workflowHandle;
        this.spaceKeys = spaceKeys;
        this.linkedTemplateManager = linkedTemplateManager;
        this.transactionTemplate = transactionTemplate;
        this.workflowService = workflowService;
        this.workflowConfigurationManager = workflowConfigurationManager;
    }

    @Override
    protected void runInternal() {
        // With an empty key list the loop is skipped, errorCount stays 0, and the task ends as
        // successful with 0 spaces linked.
        int totalSpaces = this.spaceKeys.size();
        progress.setTotalObjects(totalSpaces);
        log.debug("'{}' started to link workflow with '{}' workflow-handle to {} spaces", getName(), this.workflowHandle, this.spaceKeys.size());
        // Spaces already linked to this workflow are not linked again and are counted as errors
        this.alreadyLinkedSpaces = linkedTemplateManager.getLinkedSpaces( this.workflowService.getNameFromHandle( null, this.workflowHandle) );

        // The disallowed check runs before the already-linked check, and only keys that pass both
        // reach activateWorkflow. For 5 keys with 1 disallowed, 1 already linked and 3 activated,
        // the run ends with linkedCount 3 and errorCount 2.
        for (String spaceKey : this.spaceKeys) {

            boolean error;
            if (!this.areWorkflowsAllowedInSpace(spaceKey)) {
                error = true;
                log.error("Error linking workflow '{}' to space '{}': " +
                        "Space Workflows not allowed in that space", this.workflowHandle, spaceKey);
            } else if (this.hasThisSpaceTheGlobalWorkflowLinked(spaceKey)){
                error = true;
                log.error("Error linking workflow '{}' to space '{}': " +
                        "Workflow is already linked to that space", this.workflowHandle, spaceKey);
            } else {
                LinkWorkflowToSpaceTransactionCallback tc = new LinkWorkflowToSpaceTransactionCallback(spaceKey, this.workflowHandle);
                // Each space gets its own execute call. The callback returns Boolean true for a
                // failure and false for a success, so a caught WorkflowException fails only that
                // space and the loop moves on.
                error = (boolean)transactionTemplate.execute( tc );
            }
            if (error) {
                errorCount++;
                log.debug("Workflow with '{}' workflow-handle failed to be linked to space with '{}' spacekey", this.workflowHandle, spaceKey);
            } else {
                linkedCount++;
                log.debug("Workflow with '{}' workflow-handle linked successfully to space with '{}' spacekey", this.workflowHandle, spaceKey);
            }
            spaceCount++;
            // Progress is updated after every key, whatever its outcome, so after the second of 5
            // keys it is set from 2 of 5.
            progress.setPercentage(spaceCount, totalSpaces);
            progress.setStatus(ConfluenceActionSupport.getTextStatic(
                    "com.brineren.workflow.global.category.link.task.status.in-progress",
                    new Object[]{totalSpaces, linkedCount, errorCount}));
        }
        log.debug("'{}' finished - Workflow with '{}' workflow-handle was linked/failed '{}/{}' from a total of '{}' spaces", getName(), this.workflowHandle, linkedCount, errorCount, totalSpaces);
        // One failed space is enough to mark the whole task as not completed successfully.
        if (errorCount == 0) {
            progress.setCompletedSuccessfully(true);
            progress.setStatus(ConfluenceActionSupport.getTextStatic(
                    "com.brineren.workflow.global.category.link.task.status.completed.successful",
                    new Object[]{totalSpaces, linkedCount}));
        } else {
            progress.setCompletedSuccessfully(false);
            progress.setStatus(ConfluenceActionSupport.getTextStatic(
                    "com.brineren.workflow.global.category.link.task.status.completed.errors",
                    new Object[]{totalSpaces, linkedCount, errorCount}));
        }

    }

    private boolean areWorkflowsAllowedInSpace( String spaceKey ){
        return this.workflowConfigurationManager.getConfiguration().isSpaceWorkflowsAllowed( spaceKey );
    }

    /**
     * The check uses the list read in runInternal, and this class never adds keys to that list
     * during the loop.
     */
    private boolean hasThisSpaceTheGlobalWorkflowLinked( String spaceKey ){
       return this.alreadyLinkedSpaces.contains( spaceKey );
    }

    @Override
    public String getName() {
        return ConfluenceActionSupport.getTextStatic("com.brineren.workflow.global.category.link.task.name");
    }

    /**
     * The class is a non-static inner class so doInTransaction can reach the outer task's
     * workflowService.
     */
    private class LinkWorkflowToSpaceTransactionCallback implements TransactionCallback{

        private final String spaceKey;
        private final String workflowHandle;

        LinkWorkflowToSpaceTransactionCallback(String spaceKey, String workflowHandle){
            this.spaceKey = spaceKey;
            this.workflowHandle = workflowHandle;
        }

        @Override
        public Boolean doInTransaction() {
            try {
                LinkWorkflowToSpaceCategorySpacesTask.this.workflowService.activateWorkflow(this.spaceKey, this.workflowHandle);
                return false;
            } catch (WorkflowException e) {
                log.error("Error linking workflow '{}' to space '{}': {}", this.workflowHandle, this.spaceKey, e);
                return true;
            }
        }
    }
}
