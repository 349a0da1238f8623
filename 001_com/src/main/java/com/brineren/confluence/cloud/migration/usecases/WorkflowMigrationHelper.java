/*
 * Turns a server workflow into cloud workflow markup and, during a migration, swaps server user
 * and group references for their cloud ids. getUpdatedMarkup translates the workflow.
 * mapWorkflowCloudIds then walks the parsed JSON through extractParameters, extractApprovals and
 * extractActions, filling two sets with prefixed user keys and group names. It asks
 * getCloudMappings for the matching cloud ids and hands the markup to the user and group
 * population use cases in turn. getMappedParameters does the same for a list of workflow
 * parameters, rewriting their values in place. setExecutionDetails must run first, because the
 * mode switches and getCloudMappings read what it stores, and a switch on a null mode throws
 * NullPointerException.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudMappingsData;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudPopulationData;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.MigrationNamesSpaces;
import com.brineren.confluence.translator.application.ServerWorkflowCommand;
import com.brineren.confluence.translator.domain.WorkflowTranslator;
import com.brineren.confluence.workflow.restv2.accessor.WorkflowMarkupManager;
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

/**
 * An instance keeps the execution details of the current run between setExecutionDetails and the
 * mapping calls, so each new call to setExecutionDetails replaces what earlier runs stored.
 */
public class WorkflowMigrationHelper {
    private static final Logger log = LoggerFactory.getLogger(WorkflowMigrationHelper.class);

    /**
     * MIGRATION looks up cloud mappings and rewrites ids. DEBUG returns the translated markup and
     * the server parameter values without any lookup.
     */
    public enum ProcessMode {
        MIGRATION, DEBUG
    }

    private static final String USER = "user";
    private static final String GROUP = "group";
    /**
     * JSON key under which each entry of the translated markup's "parameters" array holds the
     * value scanned for user and group names.
     */
    private static final String WP_DEFAULT_VALUE = "defaultValue";

    private final UserAccessor userAccessor;
    private final CloudMappingsData cloudMappingsData;
    private final WorkflowMarkupManager workflowMarkupManager;
    private final WorkflowTranslator workflowTranslator;
    private final CloudPopulationData<String> userPopulationData;
    private final CloudPopulationData<String> groupPopulationData;
    /**
     * transferId, mode and gateway are per-run state, written together by setExecutionDetails and
     * read by getCloudMappings and the mode switches.
     */
    private String transferId;
    private ProcessMode mode;
    private AppCloudMigrationGateway gateway;

    /**
     * The two population use cases are chosen by Spring qualifier, one for user ids and one for
     * group ids, and mapWorkflowCloudIds applies them in that order.
     */
    public WorkflowMigrationHelper(@ComponentImport final UserAccessor userAccessor, CloudMappingsData cloudMappingsData, WorkflowMarkupManager workflowMarkupManager, WorkflowTranslator workflowTranslator, @Qualifier("cloudWorkflowUserIdPopulationUseCase") CloudPopulationData<String> userPopulationData, @Qualifier("cloudWorkflowGroupIdPopulationUseCase") CloudPopulationData<String> groupPopulationData) {
        this.userAccessor = userAccessor;
        this.cloudMappingsData = cloudMappingsData;
        this.workflowMarkupManager = workflowMarkupManager;
        this.workflowTranslator = workflowTranslator;
        this.userPopulationData = userPopulationData;
        this.groupPopulationData = groupPopulationData;
    }

    /**
     * Must be called before getUpdatedMarkup or getMappedParameters. Each call overwrites all
     * three values at once.
     */
    public void setExecutionDetails(AppCloudMigrationGateway gateway, String transferId, ProcessMode mode) {
        this.gateway = gateway;
        this.transferId = transferId;
        this.mode = mode;
    }

    /**
     * Adds to the given sets the prefixed user keys and prefixed group names preassigned to each
     * approval of one state. A state with no "approvals" array adds nothing.
     */
    public void extractApprovals(JsonNode stateNode, HashSet<String> usersID, HashSet<String> groupID) {
        JsonNode approvals = stateNode.get("approvals");
        if (Objects.isNull(approvals) || !approvals.isArray()) {
            return;
        }
        approvals.forEach(approvalNode -> {
            // Names sit in the "items" array under "preassignedUsers". A missing key, missing
            // items or non-array items skips users for that approval.
            JsonNode preassignedUsers = Objects.nonNull(approvalNode.get("preassignedUsers")) ? approvalNode.get("preassignedUsers").get("items") : null;
            if (Objects.nonNull(preassignedUsers) && preassignedUsers.isArray()) {
                for (JsonNode preassignedUser : preassignedUsers) {
                    // Entries containing '@' are never looked up, so they add no key.
                    if (preassignedUser.asText().contains("@")) {
                        continue;
                    }
                    // Users are resolved by name to their server user key. A name with no server
                    // user adds nothing.
                    ConfluenceUser user = userAccessor.getUserByName(preassignedUser.asText());
                    if (Objects.nonNull(user)) {
                        usersID.add(MigrationNamesSpaces.USERS_KEY_PREFIX + user.getKey().getStringValue());
                    }
                }
            }
            JsonNode preassignedGroups = Objects.nonNull(approvalNode.get("preassignedGroups")) ? approvalNode.get("preassignedGroups").get("items") : null;
            if (Objects.nonNull(preassignedGroups) && preassignedGroups.isArray()) {
                for (JsonNode preassignedGroup : preassignedGroups) {
                    if (preassignedGroup.asText().contains("@")) {
                        continue;
                    }
                    // Group names are not checked against the server; the prefixed name is added
                    // as is, and the set drops duplicates.
                    groupID.add(MigrationNamesSpaces.GROUP_NAME_PREFIX + preassignedGroup.asText());
                }
            }
        });
    }

    /**
     * Scans the top-level "parameters" array of the translated markup. Each default value may hold
     * several comma-separated names.
     */
    public void extractParameters(JsonNode rootNode, HashSet<String> usersID, HashSet<String> groupID) {
        JsonNode parameters = rootNode.get("parameters");
        if (Objects.isNull(parameters) || !parameters.isArray()) {
            return;
        }
        for (JsonNode parameter : parameters) {
            JsonNode value = parameter.get(WP_DEFAULT_VALUE);
            // values containing '@' are not looked up
            if (Objects.isNull(value) || value.asText().contains("@")) {
                continue;
            }
            // For example, "alice, team" gives "alice" and " team", and trimming makes them
            // "alice" and "team".
            String[] values = value.asText().split(",");
            for (String rawValue : values) {
                String trimmedValue = rawValue.trim();
                if (trimmedValue.contains("@")) {
                    continue;
                }
                // The parameter's "type" decides the lookup for every item. Only "user" and
                // "group" collect anything; other types are ignored.
                String type = parameter.get("type").asText();
                if ("user".equals(type)) {
                    ConfluenceUser user = userAccessor.getUserByName(trimmedValue);
                    if (Objects.nonNull(user)) {
                        usersID.add(MigrationNamesSpaces.USERS_KEY_PREFIX + user.getKey().getStringValue());
                    }
                } else if ("group".equals(type)) {
                    groupID.add(MigrationNamesSpaces.GROUP_NAME_PREFIX + trimmedValue);
                }
            }
        }
    }

    /**
     * Collects users and groups named in one trigger's actions, looking only at "send-email"
     * recipients and at "set-restrictions" or "add-restrictions" restrictions.
     */
    public void extractActions(JsonNode triggerNode, HashSet<String> usersID, HashSet<String> groupID) {
        JsonNode actions = triggerNode.get("actions");

        if (Objects.isNull(actions) || !actions.isArray()) {
            return;
        }
        actions.forEach(actionNode -> {
            // A send-email recipient carries at most a single "user" string and a single "group"
            // string, and each one is collected on its own.
            if (actionNode.get("action").asText().equals("send-email")) {
                JsonNode recipients = actionNode.get("recipients");
                if (Objects.nonNull(recipients)) {
                    for (JsonNode recipient : recipients) {
                        if (Objects.nonNull(recipient.get("user")) && !recipient.get("user").asText().contains("@")) {
                            ConfluenceUser user = userAccessor.getUserByName(recipient.get("user").asText());
                            if (Objects.nonNull(user)) {
                                usersID.add(MigrationNamesSpaces.USERS_KEY_PREFIX + user.getKey().getStringValue());
                            }
                        }

                        if (Objects.nonNull(recipient.get("group")) && !recipient.get("group").asText().contains("@")) {
                            groupID.add(MigrationNamesSpaces.GROUP_NAME_PREFIX + recipient.get("group").asText());
                        }
                    }
                }
            }
            // Here each restriction's "user" and "group" fields are arrays of names. A field
            // present but not an array throws ClassCastException at the cast.
            if (actionNode.get("action").asText().equals("set-restrictions") || actionNode.get("action").asText().equals("add-restrictions")) {
                JsonNode userOrGroupRestrictions = actionNode.get("restrictions");
                if (Objects.nonNull(userOrGroupRestrictions)) {
                    for (JsonNode userOrGroupRestriction : userOrGroupRestrictions) {
                        if (Objects.nonNull(userOrGroupRestriction.get("user"))) {
                            ArrayNode userRestrictions = (ArrayNode) userOrGroupRestriction.get("user");
                            for (JsonNode userRestriction : userRestrictions) {
                                String restriction = userRestriction.asText();
                                if (Objects.nonNull(restriction) && !restriction.contains("@")) {
                                    ConfluenceUser user = userAccessor.getUserByName(restriction);
                                    if (Objects.nonNull(user)) {
                                        usersID.add(MigrationNamesSpaces.USERS_KEY_PREFIX + user.getKey().getStringValue());
                                    }
                                }
                            }
                        }

                        if (Objects.nonNull(userOrGroupRestriction.get("group"))) {
                            ArrayNode groupRestrictions = (ArrayNode) userOrGroupRestriction.get("group");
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

    /**
     * Only in MIGRATION does this query cloudMappingsData, with the stored gateway and transferId,
     * once under the user-key namespace and once under the group namespace. In any other mode it
     * returns a fresh CloudMappings with neither mapping set.
     */
    public CloudMappings getCloudMappings(HashSet<String> usersIds, HashSet<String> groupIds) {
        CloudMappings mappings = new CloudMappings();
        if (ProcessMode.MIGRATION.equals(mode)) {
            mappings.setUserMappings(cloudMappingsData.getCloudMappings(gateway, transferId, MigrationNamesSpaces.USERS_KEY.toString(), usersIds));
            mappings.setGroupMappings(cloudMappingsData.getCloudMappings(gateway, transferId, MigrationNamesSpaces.CONFLUENCE_GROUP.toString(), groupIds));
        }
        return mappings;
    }

    /**
     * Returns each parameter's name with its value after users and groups are replaced by cloud
     * ids, and also writes those values back into the given WorkflowParameter objects. Two valued
     * parameters with the same name make Collectors.toMap throw IllegalStateException.
     */
    public Map<String, String> mapWorkflowParametersCloudIds(List<WorkflowParameter> workflowParameters) {
        HashSet<String> groupIds = new HashSet<>();
        HashSet<String> usersIds = new HashSet<>();
        // first pass collects the ids to look up, second pass replaces values with their mappings
        for (WorkflowParameter wp : workflowParameters) {
            // Parameters with a null value are skipped here and in the second pass, so their value
            // stays null.
            if (wp.getValue() == null) continue;
            String[] values = wp.getValue().split(",");
            for (String value : values) {
                String trimmed = value.trim();
                // Only USER and GROUP parameters add ids to look up; other types fall through the
                // switch and add nothing.
                switch (wp.getType()) {
                    case USER:
                        com.atlassian.confluence.user.ConfluenceUser user = userAccessor.getUserByName(trimmed);
                        if (user != null) {
                            usersIds.add(MigrationNamesSpaces.USERS_KEY_PREFIX + user.getKey().getStringValue());
                        }
                        break;
                    case GROUP:
                        groupIds.add(MigrationNamesSpaces.GROUP_NAME_PREFIX + trimmed);
                        break;
                }
            }
        }

        // One batched lookup per kind covers the ids of all parameters, rather than one lookup per
        // parameter.
        CloudMappings mappings = getCloudMappings(usersIds, groupIds);
        for (WorkflowParameter wp : workflowParameters) {
            if (wp.getValue() == null) continue;

            String[] values = wp.getValue().split(",");
            List<String> mappedValues = new ArrayList<>();
            switch (wp.getType()) {
                case USER:
                    for (String value : values) {
                        String trimmed = value.trim();
                        // The user is looked up again by name to rebuild the same key the first
                        // pass stored, since the mappings are keyed by that prefixed user key.
                        com.atlassian.confluence.user.ConfluenceUser user = userAccessor.getUserByName(trimmed);
                        if (user != null) {
                            String key = MigrationNamesSpaces.USERS_KEY_PREFIX + user.getKey().getStringValue();
                            String mapped = mappings.getUserMappings().get(key);
                            // For example, with "alice, bob", where alice's key maps to "c1" and
                            // bob has no server user, the list becomes "c1" and "bob". Unmapped or
                            // unknown names keep their trimmed server value.
                            mappedValues.add(Objects.requireNonNullElse(mapped, trimmed));
                        } else {
                            mappedValues.add(trimmed);
                        }
                    }
                    break;
                case GROUP:
                    for (String value : values) {
                        String trimmed = value.trim();
                        // Groups need no server lookup: the prefixed trimmed name is itself the
                        // mapping key.
                        String key = MigrationNamesSpaces.GROUP_NAME_PREFIX + trimmed;
                        String mapped = mappings.getGroupMappings().get(key);
                        mappedValues.add(Objects.requireNonNullElse(mapped, trimmed));
                    }
                    break;
                case STRING:
                case LIST:
                case DURATION:
                case USERORGROUP:
                    // The whole value is kept, commas included, so "a, b" stays "a, b".
                    String value = wp.getValue().trim();
                    mappedValues.add(value);
                    break;
            }
            // Items are joined with "," and no spaces, so the "c1" and "bob" example is stored as
            // "c1,bob". Trimming can therefore change a value even when nothing is mapped.
            wp.setValue(String.join(",", mappedValues));
        }

        // Parameters with no value are left out, as there is nothing to map.
        return workflowParameters.stream().filter(wp -> wp.getValue() != null).collect(Collectors.toMap(WorkflowParameter::getName, WorkflowParameter::getValue));
    }

    /**
     * Rewrites user and group references in translated cloud markup. It first collects every name
     * from parameters, state approvals and trigger actions into shared sets, so a name found in
     * several places is looked up only once. Throws JsonProcessingException if the markup is not
     * valid JSON.
     */
    public String mapWorkflowCloudIds(String cloudWorkflowMarkup) throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        HashSet<String> groupIds = new HashSet<>();
        HashSet<String> usersIds = new HashSet<>();
        JsonNode rootNode = objectMapper.readTree(cloudWorkflowMarkup);

        extractParameters(rootNode, usersIds, groupIds);

        JsonNode statesNode = rootNode.get("states");
        // A missing or non-array "states" node is skipped, so markup with no states still maps its
        // parameters and triggers.
        if (!Objects.isNull(statesNode) && statesNode.isArray()) {
            statesNode.forEach(stateNode -> {
                extractApprovals(stateNode, usersIds, groupIds);
            });
        }
        JsonNode triggersNode = rootNode.get("triggers");
        if (!Objects.isNull(triggersNode) && triggersNode.isArray()) {
            triggersNode.forEach(triggerNode -> {
                extractActions(triggerNode, usersIds, groupIds);
            });
        }
        // User ids are populated first and group ids second, each working on the markup returned
        // by the step before.
        CloudMappings mappings = getCloudMappings(usersIds, groupIds);
        cloudWorkflowMarkup = userPopulationData.populateCloudData(cloudWorkflowMarkup, mappings.getUserMappings());
        cloudWorkflowMarkup = groupPopulationData.populateCloudData(cloudWorkflowMarkup, mappings.getGroupMappings());
        return cloudWorkflowMarkup;
    }

    /**
     * Converts the workflow to server JSON, turns that into a map for a ServerWorkflowCommand,
     * runs the translator and returns the "workflow" member of its JSON result as a string. The
     * cast needs the workflow to be the Confluence workflow subtype, or it throws
     * ClassCastException.
     */
    public String getCloudWorkflowMarkup(Workflow workflow) {
        String jsonWorkflowString = workflowMarkupManager.convertToJson((com.brineren.confluence.workflow.Workflow) workflow);

        // The translator's result must parse as a JSON object with a "workflow" key, since
        // org.json's get throws JSONException when the key is absent.
        return new JSONObject(workflowTranslator.handle(ServerWorkflowCommand.builder().workflow(new JSONObject(jsonWorkflowString).toMap()).build())).get("workflow").toString();
    }

    /**
     * Always translates first; the mode only decides whether cloud ids are then mapped into the
     * markup.
     */
    public String getUpdatedMarkup(Workflow workflow) {
        String cloudWorkflowMarkup = getCloudWorkflowMarkup(workflow);
        switch (mode) {
            case MIGRATION:
                try {
                    return mapWorkflowCloudIds(cloudWorkflowMarkup);
                } catch (Exception e) {
                    log.error("Error processing cloud json: {}", e.getMessage(), e);
                    throw new RuntimeException(e);
                }
            case DEBUG:
                // DEBUG returns the translated markup with server user and group names left in
                // place.
                return cloudWorkflowMarkup;
            default:
                return null;
        }
    }

    /**
     * Picks the parameter mapping by mode. In MIGRATION the given parameter objects are changed in
     * place, while in DEBUG they are only read.
     */
    public Map<String, String> getMappedParameters(List<WorkflowParameter> workflowParameters) {
        switch (mode) {
            case MIGRATION:
                return mapWorkflowParametersCloudIds(workflowParameters);
            case DEBUG:
                // DEBUG returns the server values unchanged, under the same unique-name rule as
                // MIGRATION and likewise without the parameters that have no value.
                return workflowParameters.stream().filter(wp -> wp.getValue() != null).collect(Collectors.toMap(WorkflowParameter::getName, WorkflowParameter::getValue));
            default:
                return null;
        }
    }
}
