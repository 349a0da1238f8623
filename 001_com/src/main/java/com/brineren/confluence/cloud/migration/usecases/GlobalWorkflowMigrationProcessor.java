/*
 * Builds the global workflow migration payload from every workflow template returned by the
 * container manager. process and debug differ only in the execution details they set first: a
 * gateway and transfer id with MIGRATION mode, or nulls with DEBUG mode. Both then share the same
 * build step. That step pairs each template's server markup with the markup returned by the
 * inherited getUpdatedMarkup and wraps them all in a single WorkflowMigrationEntity. It then
 * stamps the Migration with the server's support entitlement number, a fixed version and the
 * global workflow label.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.cloud.migration.entity.domain.migration.Migration;
import com.brineren.confluence.cloud.migration.entity.domain.migration.WorkflowMarkups;
import com.brineren.confluence.cloud.migration.entity.domain.migration.globalworkflow.GlobalWorkflowMarkups;
import com.brineren.confluence.cloud.migration.entity.domain.migration.spaceworflow.CloudMarkup;
import com.brineren.confluence.cloud.migration.entity.domain.migration.spaceworflow.WorkflowMigrationEntity;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudMappingsData;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudPopulationData;
import com.brineren.confluence.cloud.migration.usecases.contracts.GlobalMigrationProcessor;
import com.brineren.confluence.translator.domain.WorkflowTranslator;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.restv2.accessor.WorkflowMarkupManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Class that will handle the global workflow migration
 */
@Component("globalWorkflowMigrationProcessor")
public class GlobalWorkflowMigrationProcessor extends WorkflowMigrationHelper implements GlobalMigrationProcessor {
    private static final Logger log = LoggerFactory.getLogger(GlobalWorkflowMigrationProcessor.class);
    /**
     * Fixed version stamped on every Migration this class returns.
     */
    private static final String GLOBAL_WORKFLOW_MIGRATION_VERSION = "1";
    private final SystemInformationService systemInformationService;
    private final WorkflowContainerManager workflowContainerManager;

    public GlobalWorkflowMigrationProcessor(@ComponentImport SystemInformationService systemInformationService,
                                            WorkflowContainerManager workflowContainerManager,
                                            WorkflowMarkupManager workflowMarkupManager,
                                            WorkflowTranslator workflowTranslator,
                                            @ComponentImport UserAccessor userAccessor,
                                            CloudMappingsData cloudMappingsData,
                                            @Qualifier("cloudWorkflowUserIdPopulationUseCase") CloudPopulationData<String> userPopulationData,
                                            @Qualifier("cloudWorkflowGroupIdPopulationUseCase") CloudPopulationData<String> groupPopulationData) {
        // The helper superclass receives the user, group and mapping collaborators; this class
        // itself uses only the system information service and the workflow container manager
        // directly.
        super(userAccessor, cloudMappingsData, workflowMarkupManager, workflowTranslator, userPopulationData, groupPopulationData);
        this.systemInformationService = systemInformationService;
        this.workflowContainerManager = workflowContainerManager;
    }

    @Override
    public Migration process(AppCloudMigrationGateway gateway, String transferId) throws Exception {
        // Execution details are set on the inherited helper before any markup is built, so every
        // getUpdatedMarkup call in _process runs after them.
        setExecutionDetails(gateway, transferId, ProcessMode.MIGRATION);
        List<Workflow> workflowList = workflowContainerManager.getWorkflowTemplates(null);
        return _process(workflowList);
    }

    @Override
    public Migration debug() throws Exception {
        // Debug passes a null gateway and transfer id with DEBUG mode, then builds the same
        // payload as process from the same template list.
        setExecutionDetails(null, null, ProcessMode.DEBUG);
        List<Workflow> workflowList = workflowContainerManager.getWorkflowTemplates(null);
        return _process(workflowList);
    }

    private Migration _process(List<Workflow> workflowList) {
        Migration cloudMigration = new Migration();
        var migrationEntity = new WorkflowMigrationEntity();
        migrationEntity.setWorkflows(new ArrayList<>());
        // All workflows go into one entity; an empty template list still yields one entity,
        // holding an empty workflow list.
        workflowList.forEach(workflow ->
                migrationEntity.getWorkflows().add(generateGlobalWorkflowMarkups(workflow,
                        getUpdatedMarkup(workflow))));
        cloudMigration.migrationEntities.add(migrationEntity);
        // The item count is the size of the entity list, not the number of workflows, so the
        // single entity added here counts once however many templates there are.
        cloudMigration.totalNumberOfMigrationItems = cloudMigration.migrationEntities.size();
        cloudMigration.migrationPeerSEN = systemInformationService.getConfluenceInfo().getSupportEntitlementNumber();
        cloudMigration.version = GLOBAL_WORKFLOW_MIGRATION_VERSION;
        cloudMigration.label = MigrationLabel.GLOBAL_WORKFLOW.getLabel();
        return cloudMigration;
    }

    /**
     * Builds one workflow entry from three parts: the cloud markup string wrapped as a
     * CloudMarkup, the unchanged server markup, and visibility taken from whether the workflow is
     * active, so inactive templates are included but marked not visible.
     */
    private WorkflowMarkups generateGlobalWorkflowMarkups(Workflow workflow, String cloudMarkup) {
        return GlobalWorkflowMarkups.builder()
                .cloudMarkup(CloudMarkup.builder().workflow(cloudMarkup).build())
                .serverMarkup(workflow.getWorkflowMarkup())
                .visible(workflow.isActive())
                .build();
    }
}
