/*
 * Links one workflow to the spaces of a category label and finds which spaces are candidates for
 * that link. startSpacesLinkedToWorkflowTask passes the handle and space keys to a
 * LinkWorkflowToSpaceCategorySpacesTask and starts it through the long-running task manager.
 * getSpaceCategoryLabel and getSpacesToBeLinkedToAGlobalWorkflow let a caller first look up the
 * label and pick the spaces. The service holds no state beyond the collaborators given to its
 * constructor, and it shares those with each task it creates.
 */
package com.brineren.confluence.workflowcontainer.services;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.workflow.template.LinkedTemplateManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class DefaultLinkWorkflowToSpaceCategoryService implements LinkWorkflowToSpaceCategoryService {

    /**
     * linkedTemplateManager, transactionTemplate, workflowService and workflowConfigurationManager
     * are set once here and passed on to every task this service creates.
     */
    private LinkedTemplateManager linkedTemplateManager;
    private TransactionTemplate transactionTemplate;
    private WorkflowService workflowService;
    private WorkflowConfigurationManager workflowConfigurationManager;
    private LongRunningTaskManager longRunningTaskManager;
    private LabelManager labelManager;

    public DefaultLinkWorkflowToSpaceCategoryService(LinkedTemplateManager linkedTemplateManager, TransactionTemplate transactionTemplate,
                                                     WorkflowService workflowService,
                                                     WorkflowConfigurationManager workflowConfigurationManager,
                                                     LongRunningTaskManager longRunningTaskManager,
                                                     LabelManager labelManager){
        this.linkedTemplateManager = linkedTemplateManager;
        this.transactionTemplate = transactionTemplate;
        this.workflowService = workflowService;
        this.workflowConfigurationManager = workflowConfigurationManager;
        this.longRunningTaskManager = longRunningTaskManager;
        this.labelManager = labelManager;
    }

    @Override
    public LongRunningTaskId startSpacesLinkedToWorkflowTask(String workflowHandle, List<String> spaceKeys) {
        LinkWorkflowToSpaceCategorySpacesTask task = new LinkWorkflowToSpaceCategorySpacesTask(workflowHandle, this.linkedTemplateManager,
                spaceKeys, this.transactionTemplate, this.workflowService,
                this.workflowConfigurationManager);
        // The task runs as the user bound to the calling thread at the moment of this call, and
        // the manager's id for that task is returned.
        return this.longRunningTaskManager.startLongRunningTask(AuthenticatedUserThreadLocal.get(), task);
    }

    @Override
    public Label getSpaceCategoryLabel(String spaceCategoryLabelName) {
        // The category name gets a prefix before lookup, so "dev" is looked up as "team:dev", and
        // the label manager's result is returned as it is.
        return labelManager.getLabel( "team:"+spaceCategoryLabelName );
    }

    /**
     * From a Label get the spaces of that Category (Label) that are not yet linked to the given workflow
     * and where space workflows are allowed
     * @param spaceCategoryLabel The Label we want to get the spaces.
     * @return The List of Spaces the workflow can be linked to. If the label has no spaces an empty ArrayList is returned
     */
    @Override
    public List<Space> getSpacesToBeLinkedToAGlobalWorkflow(String workflowHandle, Label spaceCategoryLabel) {
        List<Space> spacesFromCategory =  this.labelManager.getSpacesWithLabel( spaceCategoryLabel );
        // Linked spaces are found by the workflow name taken from the handle, with null as the
        // first argument, and the result is compared with space keys.
        List<String> spacesAlreadyLinked = this.linkedTemplateManager.getLinkedSpaces(this.workflowService.getNameFromHandle(null, workflowHandle));
        // A null space list gives an empty ArrayList. A space is kept only if its key matches no
        // linked key and the configuration allows space workflows for it, so for spaces A, B, C
        // with B linked and C not allowed, only A is kept.
        return Optional.ofNullable( spacesFromCategory ).map( list -> list.stream()
                .filter(space -> spacesAlreadyLinked
                        .stream()
                        .noneMatch(l -> l.equals(space.getKey())))
                .filter(space -> this.workflowConfigurationManager.getConfiguration().isSpaceWorkflowsAllowed(space.getKey()))
                .collect(Collectors.toList())).orElse( new ArrayList<>() );
    }
}
