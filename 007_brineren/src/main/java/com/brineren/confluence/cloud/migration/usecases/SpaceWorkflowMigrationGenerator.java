/*
 * Builds the space-workflow part of a Confluence cloud migration payload. For each space key it
 * loads the space's workflows and space-level workflow parameters, translates each workflow into
 * cloud markup, and stores it with the server markup and active flag in one
 * WorkflowMigrationEntity per space. In generate, the cloud markup is then rewritten: user and
 * group references found in the markup are collected, mapped to cloud IDs through the migration
 * gateway for the transfer, and substituted by the two population use cases. The debug paths skip
 * that mapping and return translated markup only.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.cloud.migration.entity.domain.migration.Migration;
import com.brineren.confluence.cloud.migration.entity.domain.migration.MigrationEntity;
import com.brineren.confluence.cloud.migration.entity.domain.migration.spaceworflow.CloudMarkup;
import com.brineren.confluence.cloud.migration.entity.domain.migration.spaceworflow.SpaceWorkflowMarkups;
import com.brineren.confluence.cloud.migration.entity.domain.migration.spaceworflow.WorkflowMigrationEntity;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudMappingsData;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudPopulationData;
import com.brineren.confluence.cloud.migration.usecases.contracts.MigrationGenerator;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.MigrationNamesSpaces;
import com.brineren.confluence.translator.application.ServerWorkflowCommand;
import com.brineren.confluence.translator.domain.WorkflowTranslator;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.confluence.workflow.restv2.accessor.WorkflowMarkupManager;
import com.brineren.workflow.WorkflowParameterManager;
import com.brineren.workflow.model.Workflow;
import com.brineren.workflow.model.WorkflowParameter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Registered under an explicit bean name, so other components can select this generator by
 * qualifier among the MigrationGenerator implementations.
 */
@Component("spaceWorkflowMigrationGenerator")
public class SpaceWorkflowMigrationGenerator implements MigrationGenerator
{
    private static final Logger log = LoggerFactory.getLogger(SpaceWorkflowMigrationGenerator.class);

    /**
     * Version stamped onto every Migration returned by generate and both debug paths.
     */
    private static final String SPACE_WORKFLOW_MIGRATION_VERSION = "1";
    /**
     * These two keys serve both as JSON field names in recipients and restrictions and as the
     * parameter type values compared in extractParameters.
     */
    private static final String USER = "user";
    private static final String GROUP = "group";

    private final SystemInformationService systemInformationService;
    private final WorkflowService workflowService;
    private final WorkflowMarkupManager workflowMarkupManager;
    private final WorkflowTranslator workflowTranslator;
    private final UserAccessor userAccessor;
    private final CloudMappingsData cloudMappingsData;
    /**
     * Chosen by qualifier; manageParseCloudID applies the user population first and then runs the
     * group population on its output.
     */
    private final CloudPopulationData<String> userPopulationData;
    private final CloudPopulationData<String> groupPopulationData;

    /**
     * Supplies the space-level parameter values that getFilterParameters compares against each
     * workflow's own parameters.
     */
    private final WorkflowParameterManager workflowParameterManager;

    public SpaceWorkflowMigrationGenerator(@ComponentImport SystemInformationService systemInformationService,
                                           WorkflowService workflowService,
                                           WorkflowMarkupManager workflowMarkupManager,
                                           WorkflowTranslator workflowTranslator,
                                           @ComponentImport UserAccessor userAccessor,
                                           CloudMappingsData cloudMappingsData,
                                           @Qualifier("cloudWorkflowUserIdPopulationUseCase") CloudPopulationData<String> userPopulationData,
                                           @Qualifier("cloudWorkflowGroupIdPopulationUseCase") CloudPopulationData<String> groupPopulationData,
                                           WorkflowParameterManager workflowParameterManager) {
        this.systemInformationService = systemInformationService;
        this.workflowService = workflowService;
        this.workflowMarkupManager = workflowMarkupManager;
        this.workflowTranslator = workflowTranslator;
        this.userAccessor = userAccessor;
        this.cloudMappingsData = cloudMappingsData;
        this.userPopulationData = userPopulationData;
        this.groupPopulationData = groupPopulationData;
        this.workflowParameterManager = workflowParameterManager;
    }

    /**
     * Unlike debug, this adds an entity for every space key, even one with no workflows, in which
     * case the entity holds an empty workflow list. A failure while mapping any single workflow
     * aborts the whole generation.
     */
    @Override
    public Migration generate(AppCloudMigrationGateway gateway, List<String> spaceKeys, String transferId, MigrationDetailsV1 migrationDetailsV1) throws Exception {
        Migration cloudMigration = new Migration();
        // forEach lambdas cannot throw checked exceptions, so the checked JsonProcessingException
        // from manageParseCloudID is logged and rethrown unchecked below.
        spaceKeys.forEach(spaceKey -> {
            final List<Workflow> workflowList = workflowService.getWorkflows(spaceKey);
            final List<WorkflowParameter> workflowParameters = workflowParameterManager.getSpaceWorkflowsParameters(spaceKey);
            WorkflowMigrationEntity migrationEntity = new WorkflowMigrationEntity();
            migrationEntity.setSpaceKey(spaceKey);
            migrationEntity.setWorkflows(new ArrayList<>());
            workflowList.forEach(workflow -> {
                String cloudWorkflowMarkup = getCloudWorkflowMarkup(workflow);
                String finalCloudWorkflowMarkup;
                try {
                    // The markup is translated first and only then has its user and group
                    // references replaced with cloud IDs; the server markup stored below is left
                    // unchanged.
                    finalCloudWorkflowMarkup = manageParseCloudID(cloudWorkflowMarkup, gateway, transferId);
                } catch (Exception e) {
                    log.error("Error processing cloud json: {}", e.getMessage(), e);
                    throw new RuntimeException(e);
                }
                migrationEntity.getWorkflows().add(SpaceWorkflowMarkups.builder()
                        .cloudMarkup(CloudMarkup.builder()
                                .parameters(getFilterParameters(workflow, workflowParameters))
                                .workflow(finalCloudWorkflowMarkup)
                                .build())
                        .serverMarkup(workflow.getWorkflowMarkup())
                        .isActive(workflow.isActive())
                        .build());
            });
            cloudMigration.migrationEntities.add(migrationEntity);
        });

        // Counts entities, that is spaces, not workflows: three space keys holding ten workflows
        // in total give 3.
        cloudMigration.totalNumberOfMigrationItems = cloudMigration.migrationEntities.size();
        cloudMigration.migrationPeerSEN=systemInformationService.getConfluenceInfo().getSupportEntitlementNumber();
        cloudMigration.version=SPACE_WORKFLOW_MIGRATION_VERSION;
        // Only generate sets the label; the debug paths return a Migration without one.
        cloudMigration.label=MigrationLabel.SPACE_WORKFLOW.getLabel();
        return cloudMigration;
    }

    /**
     * Preview without cloud ID mapping: spaces with no workflows are skipped entirely, so two keys
     * where one space is empty yield a single entity. No gateway or transfer is needed.
     */
    @Override
    public Migration debug(List<String> spaceKeys) throws Exception {
        Migration cloudMigration = new Migration();
        for (String spaceKey : spaceKeys) {
            List<Workflow> workflowList = workflowService.getWorkflows(spaceKey);
            if (workflowList.isEmpty()) continue;
            cloudMigration.migrationEntities.addAll(generateMigrationEntitiesList(spaceKey, workflowList));
        }
        cloudMigration.totalNumberOfMigrationItems = cloudMigration.migrationEntities.size();
        cloudMigration.migrationPeerSEN=systemInformationService.getConfluenceInfo().getSupportEntitlementNumber();
        cloudMigration.version=SPACE_WORKFLOW_MIGRATION_VERSION;
        return cloudMigration;
    }

    /**
     * Covers only the page's own space and returns null when that space has no workflows.
     */
    @Override
    public Migration debug(AbstractPage content) throws Exception{
        return getMigrationServer(content.getSpaceKey());
    }

    /**
     * The parsed tree is used only to collect names; substitution is applied to the original
     * markup string. Users are resolved to user keys through userAccessor, groups are used by
     * name, and both get a namespace prefix before lookup. Sets keep each name once even when it
     * appears in several places, so each distinct name is sent for lookup once.
     */
    private String manageParseCloudID(final String cloudWorkflowMarkup, final AppCloudMigrationGateway gateway, final String transferId) throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper()
                .setSerializationInclusion(JsonInclude.Include.NON_NULL);

        HashSet<String> groupID = new HashSet<>();
        HashSet<String> usersID = new HashSet<>();
        JsonNode rootNode = objectMapper.readTree(cloudWorkflowMarkup);

        extractParameters(rootNode, usersID, groupID);

        // A missing or non-array states or triggers node is simply skipped, so markup without them
        // still goes through the mapping with whatever parameters produced.
        final JsonNode statesNode = rootNode.get("states");
        if (!Objects.isNull(statesNode) && statesNode.isArray()) {
            statesNode.forEach(stateNode -> extractApprovals(stateNode, usersID, groupID));
        }

        final JsonNode triggersNode = rootNode.get("triggers");
        if (!Objects.isNull(triggersNode) && triggersNode.isArray()) {
            triggersNode.forEach(triggerNode -> extractActions(triggerNode, usersID, groupID));
        }

        // The user and group lookups use separate namespaces, so the prefixed IDs in each set must
        // match the namespace they are sent under.
        final Map<String, String> userMapping = cloudMappingsData.getCloudMappings(gateway, transferId, MigrationNamesSpaces.USERS_KEY.toString(), usersID);
        final Map<String, String> groupMapping = cloudMappingsData.getCloudMappings(gateway, transferId, MigrationNamesSpaces.CONFLUENCE_GROUP.toString(), groupID);
        // Group population receives the markup after user substitution, so the two rewrites
        // accumulate in one string.
        String parsedWorkflow = userPopulationData.populateCloudData(cloudWorkflowMarkup, userMapping);
        parsedWorkflow = groupPopulationData.populateCloudData(parsedWorkflow, groupMapping);
        return parsedWorkflow;
    }

    /**
     * Only send-email and set-restrictions/add-restrictions actions contribute names; any other
     * action type is ignored. Every action node must carry an action field, since its value is
     * read without a null check; a missing one throws NullPointerException, which generate turns
     * into a RuntimeException.
     */
    private void extractActions(final JsonNode triggerNode, final HashSet<String> usersID, final HashSet<String> groupID) {
        final JsonNode actions = triggerNode.get("actions");
        if (!Objects.isNull(actions) && actions.isArray()) {
            actions.forEach(actionNode -> {
                if(actionNode.get("action").asText().equals("send-email")) {
                    final JsonNode recipients = actionNode.get("recipients");
                    if (Objects.nonNull(recipients)) {
                        for (JsonNode recipient : recipients) {
                            // Recipient values containing "@" are skipped. Other user names are
                            // resolved to the user key, and names with no matching user are
                            // dropped instead of failing.
                            if (Objects.nonNull(recipient.get(USER)) && !recipient.get(USER).asText().contains("@")) {
                                final ConfluenceUser user = userAccessor.getUserByName(recipient.get(USER).asText());
                                if (Objects.nonNull(user)) {
                                    usersID.add(MigrationNamesSpaces.USERS_KEY_PREFIX + user.getKey().getStringValue());
                                }
                            }
                            // Groups are not looked up locally; the raw name gets the prefix, so
                            // an unknown group still goes to the cloud mapping lookup.
                            if(Objects.nonNull(recipient.get(GROUP)) && !recipient.get(GROUP).asText().contains("@")){
                                groupID.add(MigrationNamesSpaces.GROUP_NAME_PREFIX + recipient.get(GROUP).asText());
                            }

                        }
                    }
                }
                // Restrictions are a list of entries, each holding optional user and group arrays;
                // those fields are cast to ArrayNode, so a non-array value there throws
                // ClassCastException.
                if(actionNode.get("action").asText().equals("set-restrictions") || actionNode.get("action").asText().equals("add-restrictions")) {
                    final JsonNode userOrGroupRestrictions = actionNode.get("restrictions");
                    if(Objects.nonNull(userOrGroupRestrictions)) {
                        for (JsonNode userOrGroupRestriction : userOrGroupRestrictions) {
                            if(Objects.nonNull(userOrGroupRestriction.get(USER))) {
                                ArrayNode userRestrictions = (ArrayNode) userOrGroupRestriction.get(USER);
                                for (JsonNode userRestriction : userRestrictions) {
                                    String restriction = userRestriction.asText();
                                    // Same rules as recipients: values with "@" are skipped and
                                    // unresolved user names are dropped.
                                    if (Objects.nonNull(restriction) && !restriction.contains("@")) {
                                        final ConfluenceUser user = userAccessor.getUserByName(restriction);
                                        if (Objects.nonNull(user)) {
                                            usersID.add(MigrationNamesSpaces.USERS_KEY_PREFIX + user.getKey().getStringValue());
                                        }
                                    }
                                }
                            }
                            if(Objects.nonNull(userOrGroupRestriction.get(GROUP))){
                                ArrayNode groupRestrictions = (ArrayNode) userOrGroupRestriction.get(GROUP);
                                for (JsonNode groupRestriction : groupRestrictions) {
                                    String restriction = groupRestriction.asText();
                                    if (Objects.nonNull(restriction) && !restriction.contains("@")) {
                                        groupID.add(MigrationNamesSpaces.GROUP_NAME_PREFIX + restriction);
                                    }
                                }
                            }
                        }
                    }

                }
            });
        }
    }

    /**
     * Reads pre-assigned approvers from each approval's preassignedUsers.items and
     * preassignedGroups.items lists.
     */
    private void extractApprovals(final JsonNode stateNode, final HashSet<String> usersID, final HashSet<String> groupID) {
        final JsonNode approvals = stateNode.get("approvals");
        if (!Objects.isNull(approvals) && approvals.isArray()) {
            approvals.forEach(approvalNode -> {
                // A missing preassignedUsers yields null, and a missing items field yields null
                // from get, so both cases skip the loop.
                final JsonNode preassignedUsers = Objects.nonNull(approvalNode.get("preassignedUsers")) ? approvalNode.get("preassignedUsers").get("items") : null;
                if (Objects.nonNull(preassignedUsers) && preassignedUsers.isArray()) {
                    for (JsonNode preassignedUser : preassignedUsers) {
                        // Entries containing "@" are skipped before any user lookup, the same rule
                        // the other extractors apply.
                        if (preassignedUser.asText().contains("@")) continue;
                        final ConfluenceUser user = userAccessor.getUserByName(preassignedUser.asText());
                        if (Objects.nonNull(user)) {
                            usersID.add(MigrationNamesSpaces.USERS_KEY_PREFIX + user.getKey().getStringValue());
                        }
                    }
                }

                final JsonNode preassignedGroups = Objects.nonNull(approvalNode.get("preassignedGroups")) ? approvalNode.get("preassignedGroups").get("items") : null;
                if (Objects.nonNull(preassignedGroups) && preassignedGroups.isArray()) {
                    for (JsonNode preassignedGroup : preassignedGroups) {
                        if (preassignedGroup.asText().contains("@")) continue;
                        groupID.add(MigrationNamesSpaces.GROUP_NAME_PREFIX + preassignedGroup.asText());
                    }
                }
            });
        }
    }

    /**
     * Each top-level parameter must have value and type fields, since both are dereferenced
     * directly. For example, {"type":"user","value":"reviewer"} adds the user-key prefix plus that
     * user's key if the user exists; {"type":"group","value":"editors"} adds the group prefix plus
     * "editors"; other types are ignored.
     */
    private void extractParameters(final JsonNode rootNode, final HashSet<String> usersID, final HashSet<String> groupID) {
        final JsonNode parameters = rootNode.get("parameters");
        if (!Objects.isNull(parameters) && parameters.isArray()) {
            for (JsonNode parameter : parameters) {
                final JsonNode value = parameter.get("value");
                // The "@" check runs before the type check, so it excludes both user and group
                // parameters.
                if (value.asText().contains("@")) continue;
                if (parameter.get("type").asText().equals(USER)) {
                    final ConfluenceUser user = userAccessor.getUserByName(value.asText());
                    if(Objects.nonNull(user)){
                        usersID.add(MigrationNamesSpaces.USERS_KEY_PREFIX + user.getKey().getStringValue());
                    }
                }else if(parameter.get("type").asText().equals(GROUP)){
                    groupID.add(MigrationNamesSpaces.GROUP_NAME_PREFIX + value.asText());
                }
            }
        }
    }

    /**
     * Converts the workflow to server JSON, passes it as a map to the translator, and serializes
     * the workflow field of the translator's result back to a string. The cast requires the
     * concrete workflow type; any other Workflow implementation throws ClassCastException.
     */
    private String getCloudWorkflowMarkup(Workflow workflow) {
        var jsonWorkflowString = workflowMarkupManager.convertToJson((com.brineren.confluence.workflow.Workflow) workflow);

        return new JSONObject(workflowTranslator.handle(ServerWorkflowCommand.builder()
                    .workflow(new JSONObject(jsonWorkflowString).toMap())
                    .build()))
                .get("workflow").toString();
    }

    /**
     * Returns null instead of an empty Migration when the space has no workflows, so callers of
     * debug(AbstractPage) must handle null.
     */
    private Migration getMigrationServer(final String spaceKey) {
        final List<Workflow> workflowList = workflowService.getWorkflows(spaceKey);
        if(workflowList.isEmpty()) { return null; }

        // The Migration is created with the entity list directly instead of adding entities
        // afterwards.
        final Migration cloudMigration = new Migration(generateMigrationEntitiesList(spaceKey, workflowList));

        cloudMigration.totalNumberOfMigrationItems = cloudMigration.migrationEntities.size();
        cloudMigration.migrationPeerSEN=systemInformationService.getConfluenceInfo().getSupportEntitlementNumber();
        cloudMigration.version=SPACE_WORKFLOW_MIGRATION_VERSION;
        return cloudMigration;
    }

    /**
     * Always returns a one-element list holding a single entity for the space, with one entry per
     * workflow in list order.
     */
    private List<MigrationEntity> generateMigrationEntitiesList(String spaceKey, List<Workflow> workflowList){
        final List<MigrationEntity> migrationEntitiesList = new ArrayList<>();
        WorkflowMigrationEntity migrationEntity = new WorkflowMigrationEntity();
        migrationEntity.setSpaceKey(spaceKey);
        migrationEntity.setWorkflows(new ArrayList<>());
        final List<WorkflowParameter> workflowParameters = workflowParameterManager.getSpaceWorkflowsParameters(spaceKey);

        workflowList.forEach(workflow -> {
            migrationEntity.getWorkflows().add(SpaceWorkflowMarkups.builder()
                    .cloudMarkup(CloudMarkup.builder()
                            .parameters(getFilterParameters(workflow, workflowParameters))
                            .workflow(getCloudWorkflowMarkup(workflow))
                            .build())
                    .serverMarkup(workflow.getWorkflowMarkup())
                    .isActive(workflow.isActive())
                    .build());
        });
        migrationEntitiesList.add(migrationEntity);
        return migrationEntitiesList;
    }

    /**
     * Returns the space-level parameters whose name also occurs on the workflow but with a
     * different value, mapped to the space value. Example: the workflow has approver=a; a space
     * value approver=b gives {approver=b}, approver=a gives nothing, and a name the workflow lacks
     * is left out. Collectors.toMap throws on duplicate names and on null values.
     */
    private Map<String, String> getFilterParameters(Workflow workflow,
                                                    List<WorkflowParameter> workflowParameters){
        Map<String, String> workflowParameterValues = workflow.getWorkflowParameters().stream()
                .collect(Collectors.toMap(WorkflowParameter::getName, WorkflowParameter::getValue));
         return workflowParameters.stream()
                .filter(workflowParameter -> workflowParameterValues.containsKey(workflowParameter.getName()) &&
                                    !workflowParameterValues.get(workflowParameter.getName()).equals(workflowParameter.getValue()))
                .collect(Collectors.toMap(WorkflowParameter::getName, WorkflowParameter::getValue));

    }

}
