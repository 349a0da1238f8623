/*
 * Rewrites the group names inside a workflow definition given as a JSON string. These are the
 * comma-separated defaults of group-typed parameters, the preassigned approval groups of each
 * state, and the groups in trigger actions: restriction lists for add-restrictions,
 * set-restrictions and send-email, plus the group field of send-email recipients. Every lookup key
 * is the group namespace prefix plus the group name, and unmapped names are kept. All nodes are
 * changed in place on one parsed tree, which is then serialized back to a string.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.brineren.confluence.cloud.migration.usecases.contracts.CloudPopulationData;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.MigrationNamesSpaces;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Slf4j
@Component("cloudWorkflowGroupIdPopulationUseCase")
public class CloudWorkflowGroupIdPopulationUseCase implements CloudPopulationData<String> {
    /**
     * One mapper per component, reused by every call and used here to parse the input.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    private static final String GROUP = "group";
    private static final String WP_DEFAULT_VALUE = "defaultValue";

    public CloudWorkflowGroupIdPopulationUseCase() {
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    @Override
    public String populateCloudData(String cloudWorkflow, Map<String, String> contentMapping) {
        // With no mappings the input comes back untouched and is not parsed, so even text that is
        // not JSON passes through.
        if (contentMapping.isEmpty()) {
            return cloudWorkflow;
        }
        final ObjectNode rootNode;
        try {
            // The root must be a JSON object; the cast makes any other root fail with a
            // ClassCastException, and only JsonProcessingException is caught below.
            rootNode = (ObjectNode) objectMapper.readTree(cloudWorkflow);
            // Map the cloud ids for workflow parameters
            mapParameterCloudIds(contentMapping, rootNode);

            // Map the cloud ids for approvals
            ArrayNode statesNode = (ArrayNode) rootNode.get("states");
            // A definition without states is skipped, and each state's approvals are rewritten in
            // place.
            if (!Objects.isNull(statesNode) && statesNode.isArray()) {
                statesNode.forEach(stateNode -> mapApprovalsCloudIds(contentMapping, stateNode));
            }

            // Map the cloud ids for actions
            JsonNode triggersNode = rootNode.get("triggers");
            // Each trigger's actions are handled by action type in mapActionsCloudIds.
            if (!Objects.isNull(triggersNode) && triggersNode.isArray()) {
                triggersNode.forEach(triggerNode -> mapActionsCloudIds(contentMapping, triggerNode));
            }
        } catch (JsonProcessingException e) {
            log.error(e.getMessage(), e);
            // A parse failure is logged and rethrown unchecked, so the caller gets no partly
            // mapped result.
            throw new RuntimeException(e);
        }
        // The subtrees were changed in place, so serializing the root includes every replacement.
        return rootNode.toString();
    }

    private void mapParameterCloudIds(Map<String, String> groupMapping, JsonNode workflowMarkupNode) {
        JsonNode parameters = workflowMarkupNode.get("parameters");
        if (Objects.isNull(parameters) || !parameters.isArray()) {
            return;
        }
        for (JsonNode parameter : parameters) {
            // Only parameters whose type is "group" carry group names; all others are left alone.
            if (!GROUP.equals(parameter.get("type").asText())) {
                continue;
            }
            ObjectNode parameterObject = (ObjectNode) parameter;
            TextNode valueNode = (TextNode) parameter.get(WP_DEFAULT_VALUE);
            if (valueNode == null) {
                continue;
            }
            // For example, "dev, ops" with only "dev" mapped to "g-1" becomes "g-1,ops": each part
            // is trimmed, so the spaces after commas are dropped.
            String[] groupIds = valueNode.asText().split(",");
            String cloudGroupIds = Arrays.stream(groupIds)
                    .filter(Objects::nonNull)
                    .map(String::trim)
                    .map(group -> {
                        String mappedGroup = groupMapping.get(MigrationNamesSpaces.GROUP_NAME_PREFIX + group);
                        return mappedGroup != null ? mappedGroup : group;
                    })
                    .collect(Collectors.joining(","));

            // The default value is overwritten even when nothing was mapped, which can differ from
            // the original only in whitespace.
            parameterObject.put(WP_DEFAULT_VALUE, cloudGroupIds);
        }
    }

    private void mapApprovalsCloudIds(Map<String, String> groupMapping, JsonNode stateNode) {
        JsonNode approvals = stateNode.get("approvals");
        if (Objects.isNull(approvals) || !approvals.isArray()) {
            return;
        }
        approvals.forEach(approvalNode -> {
            // The group names sit in the items array of the preassignedGroups object; approvals
            // without that object are skipped.
            ArrayNode preassignedGroups = Objects.nonNull(approvalNode.get("preassignedGroups")) ? (ArrayNode) approvalNode.get("preassignedGroups").get("items") : null;
            if (Objects.nonNull(preassignedGroups) && preassignedGroups.isArray()) {
                for (int i = 0; i < preassignedGroups.size(); i++) {
                    String value = preassignedGroups.get(i).asText();
                    String group = groupMapping.get(MigrationNamesSpaces.GROUP_NAME_PREFIX + value);
                    if (Objects.nonNull(group)) {
                        // The mapped name replaces the entry at the same index as a text node, so
                        // list order is kept.
                        preassignedGroups.set(i, group);
                    }
                }
            }
        });
    }

    private void mapActionsCloudIds(Map<String, String> groupMapping, JsonNode triggerNode) {
        JsonNode actions = triggerNode.get("actions");
        if (Objects.isNull(actions) || !actions.isArray()) {
            return;
        }
        for (JsonNode actionNode : actions) {
            // Only the three listed actions are rewritten, and any other action is ignored.
            // send-email updates both its recipients and its restrictions.
            switch (actionNode.get("action").asText()) {
                case "add-restrictions":
                case "set-restrictions":
                    mapRestrictionActions(groupMapping, (ArrayNode) actionNode.get("restrictions"));
                    break;
                case "send-email":
                    mapSendEmailAction(groupMapping, (ArrayNode) actionNode.get("recipients"));
                    mapRestrictionActions(groupMapping, (ArrayNode) actionNode.get("restrictions"));
                    break;
            }
        }
    }

    private static void mapSendEmailAction(Map<String, String> groupMapping, ArrayNode recipients) {
        if (Objects.isNull(recipients)) {
            return;
        }
        for (int i = 0; i < recipients.size(); i++) {
            // Only object recipients with a group field are changed; other entries stay as they
            // are.
            if (recipients.get(i) instanceof ObjectNode) {
                ObjectNode value = (ObjectNode) recipients.get(i);
                TextNode groupJsonNode = (TextNode) value.get(GROUP);
                if (Objects.nonNull(groupJsonNode)) {
                    String group = groupMapping.get(MigrationNamesSpaces.GROUP_NAME_PREFIX + groupJsonNode.asText());
                    if (Objects.nonNull(group)) {
                        value.put(GROUP, group);
                    }
                }
            }
        }
    }

    private static void mapRestrictionActions(Map<String, String> groupMapping, ArrayNode restrictions) {
        if (Objects.isNull(restrictions)) {
            return;
        }
        for (int i = 0; i < restrictions.size(); i++) {
            // Each restriction holds its group names in an array under "group"; a restriction
            // without one is skipped.
            ArrayNode groups = (ArrayNode) restrictions.get(i).get(GROUP);
            if (Objects.isNull(groups)) {
                continue;
            }
            for (int j = 0; j < groups.size(); j++) {
                String group = groupMapping.get(MigrationNamesSpaces.GROUP_NAME_PREFIX + groups.get(j).asText());
                if (Objects.nonNull(group)) {
                    groups.set(j, group);
                }
            }
        }

    }
}
