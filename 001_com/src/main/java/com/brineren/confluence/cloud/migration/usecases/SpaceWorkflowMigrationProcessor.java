/*
 * Builds the space-workflow part of a cloud migration. For each space key it fetches the space's
 * workflows and, for each space that has any, records one migration entity holding every
 * workflow's server markup, converted cloud markup, changed parameter values and active and linked
 * flags. The public entry points first store the gateway, transfer id and mode on the inherited
 * helper state through setExecutionDetails, then share the same private run, so that state is set
 * before _process starts. Markup conversion and parameter mapping are delegated to the inherited
 * getUpdatedMarkup and getMappedParameters. The result carries this processor's version, the
 * space-workflow label and the instance's support entitlement number.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.cloud.migration.entity.domain.migration.Migration;
import com.brineren.confluence.cloud.migration.entity.domain.migration.MigrationEntity;
import com.brineren.confluence.cloud.migration.entity.domain.migration.WorkflowMarkups;
import com.brineren.confluence.cloud.migration.entity.domain.migration.spaceworflow.CloudMarkup;
import com.brineren.confluence.cloud.migration.entity.domain.migration.spaceworflow.SpaceWorkflowMarkups;
import com.brineren.confluence.cloud.migration.entity.domain.migration.spaceworflow.WorkflowMigrationEntity;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudMappingsData;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudPopulationData;
import com.brineren.confluence.cloud.migration.usecases.contracts.SpaceMigrationProcessor;
import com.brineren.confluence.translator.domain.WorkflowTranslator;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.confluence.workflow.restv2.accessor.WorkflowMarkupManager;
import com.brineren.workflow.WorkflowParameterManager;
import com.brineren.workflow.model.Workflow;
import com.brineren.workflow.model.WorkflowParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("spaceWorkflowMigrationProcessor")
public class SpaceWorkflowMigrationProcessor extends WorkflowMigrationHelper implements SpaceMigrationProcessor {
    private static final Logger log = LoggerFactory.getLogger(SpaceWorkflowMigrationProcessor.class);
    /**
     * Version string written into every Migration this processor returns.
     */
    private static final String SPACE_WORKFLOW_MIGRATION_VERSION = "1";
    private final SystemInformationService systemInformationService;
    private final WorkflowService workflowService;
    private final WorkflowParameterManager workflowParameterManager;
    /**
     * The helper dependencies are handed to the superclass; the two qualifiers pick the population
     * data used for user IDs and for group IDs respectively.
     */
    public SpaceWorkflowMigrationProcessor(
            @ComponentImport SystemInformationService systemInformationService,
            WorkflowService workflowService,
            WorkflowMarkupManager workflowMarkupManager,
            WorkflowTranslator workflowTranslator,
            @ComponentImport UserAccessor userAccessor,
            CloudMappingsData cloudMappingsData,
            @Qualifier("cloudWorkflowUserIdPopulationUseCase") CloudPopulationData<String> userPopulationData,
            @Qualifier("cloudWorkflowGroupIdPopulationUseCase") CloudPopulationData<String> groupPopulationData,
            WorkflowParameterManager workflowParameterManager
    ) {
        super(userAccessor, cloudMappingsData, workflowMarkupManager, workflowTranslator, userPopulationData, groupPopulationData);
        this.systemInformationService = systemInformationService;
        this.workflowService = workflowService;
        this.workflowParameterManager = workflowParameterManager;
    }

    @Override
    public Migration process(AppCloudMigrationGateway gateway, List<String> spaceKeys, String transferId) throws Exception {
        // Stores MIGRATION mode with the real gateway and transfer id on the instance, where the
        // inherited helper methods used during _process can read them.
        setExecutionDetails(gateway, transferId, ProcessMode.MIGRATION);
        return _process(spaceKeys);
    }

    @Override
    public Migration debug(List<String> spaceKeys) throws Exception {
        // Debug runs have no gateway or transfer id, so both are stored as null along with DEBUG
        // mode before the shared run.
        setExecutionDetails(null, null, ProcessMode.DEBUG);
        return _process(spaceKeys);
    }

    @Override
    public Migration debug(AbstractPage content) throws Exception {
        List<Workflow> workflowList = workflowService.getWorkflows(content.getSpaceKey());
        // A page in a space with no workflows yields null rather than an empty Migration;
        // otherwise the page's whole space is processed, and its workflows are fetched again
        // inside _process.
        if(workflowList.isEmpty()){
            return null;
        }
        return debug(Collections.singletonList(content.getSpaceKey()));
    }

    private Migration _process(List<String> spaceKeys){
        Migration cloudMigration = new Migration();
        spaceKeys.forEach(spaceKey->{
            List<Workflow> workflowList = workflowService.getWorkflows(spaceKey);
            // Spaces without workflows add no entity, so the item count below counts spaces with
            // workflows, not workflows: keys A, B and C with only B empty give 2.
            if(!workflowList.isEmpty()) {
                cloudMigration.migrationEntities.add(generateMigrationEntities(spaceKey, workflowList));
            }
        });
        cloudMigration.totalNumberOfMigrationItems = cloudMigration.migrationEntities.size();
        cloudMigration.migrationPeerSEN = systemInformationService.getConfluenceInfo().getSupportEntitlementNumber();
        cloudMigration.version = SPACE_WORKFLOW_MIGRATION_VERSION;
        cloudMigration.label = MigrationLabel.SPACE_WORKFLOW.getLabel();
        return cloudMigration;
    }

    private MigrationEntity generateMigrationEntities(String spaceKey, List<Workflow> workflowList){
        WorkflowMigrationEntity migrationEntity = new WorkflowMigrationEntity();
        migrationEntity.setSpaceKey(spaceKey);

        // A workflow counts as linked when its handle contains the text "linked"; because of the
        // cast, every workflow must be the confluence workflow class or a ClassCastException is
        // thrown.
        boolean hasLinkedWorkflows = workflowList.stream()
                .anyMatch(workflow->((com.brineren.confluence.workflow.Workflow) workflow).getHandle().contains("linked"));

        List<WorkflowMarkups> workflowMarkupsList = new ArrayList<>();
        // Space-level parameter values are read once per space and reused for every workflow of
        // that space.
        List<WorkflowParameter> workflowParameters = workflowParameterManager.getSpaceWorkflowsParameters(spaceKey);
        workflowList.forEach(workflow -> {
            boolean isLinked = ((com.brineren.confluence.workflow.Workflow) workflow).getHandle().contains("linked");
            // When the space mixes linked and ordinary workflows, each ordinary one carries a "~ "
            // prefix only while its markups are built, e.g. "Review" becomes "~ Review", and then
            // gets its original name back so the workflow object ends unchanged; with no linked
            // workflow, every workflow is processed under its own name.
            if(hasLinkedWorkflows && !isLinked){
                //prefix normal workflow name if any linked workflow exists
                String originalName = workflow.getName();
                ((com.brineren.confluence.workflow.Workflow) workflow).setName("~ " + originalName);
                WorkflowMarkups markup = generateMigrationWorkflowMarkups(workflow, workflowParameters);
                workflowMarkupsList.add(markup);
                ((com.brineren.confluence.workflow.Workflow) workflow).setName(originalName);
            } else
                workflowMarkupsList.add(generateMigrationWorkflowMarkups(workflow, workflowParameters));
        });

        migrationEntity.setWorkflows(workflowMarkupsList);
        return migrationEntity;
    }

    /**
     * Server markup is the workflow's own markup, while the cloud markup pairs the converted
     * workflow with only those parameters whose values changed.
     */
    private WorkflowMarkups generateMigrationWorkflowMarkups(Workflow workflow, List<WorkflowParameter> workflowParameters){
        return SpaceWorkflowMarkups.builder()
                .cloudMarkup(
                        CloudMarkup.builder()
                                .parameters(getUpdatedWorkflowParameters(workflow, workflowParameters))
                                .workflow(getUpdatedMarkup(workflow))
                                .build()
                )
                .serverMarkup(workflow.getWorkflowMarkup())
                .isActive(workflow.getStateNames() != null && !workflow.getStateNames().isEmpty() && workflow.isActive())
                .isLinked(((com.brineren.confluence.workflow.Workflow) workflow).getHandle().contains("linked"))
                .build();
    }

    /**
     * Passes the changed parameters through the inherited getMappedParameters to get the
     * name-to-value map stored in the cloud markup.
     */
    private Map<String, String> getUpdatedWorkflowParameters(Workflow workflow, List<WorkflowParameter> workflowParameters){
        List<WorkflowParameter> updatedWorkflowParameters = _getUpdatedWorkflowParameters(workflow, workflowParameters);
        return getMappedParameters(updatedWorkflowParameters);
    }

    /**
     * Check if any of the workflow most recent (live) parameters has been updated
     * and return the list of updated space workflow parameters that needs to be replicated on the
     * corresponding cloud workflow
     *
     */
    private List<WorkflowParameter> _getUpdatedWorkflowParameters(Workflow workflow, List<WorkflowParameter> workflowParameters){
        // Collectors.toMap throws IllegalStateException if the workflow has two parameters with
        // the same name, and NullPointerException for a null value.
        Map<String, String> workflowParameterValues = workflow.getWorkflowParameters().stream()
                .collect(Collectors.toMap(WorkflowParameter::getName, WorkflowParameter::getValue));
        // Keeps space parameters that the workflow also defines but with another value: workflow
        // {approver=a, due=5} and space [approver=b, due=5, other=c] give [approver=b], since due
        // is equal and other is not on the workflow.
        return workflowParameters.stream()
                .filter(workflowParameter -> workflowParameterValues.containsKey(workflowParameter.getName()) && !workflowParameterValues.get(workflowParameter.getName()).equals(workflowParameter.getValue()))
                .collect(Collectors.toList());
    }

}
