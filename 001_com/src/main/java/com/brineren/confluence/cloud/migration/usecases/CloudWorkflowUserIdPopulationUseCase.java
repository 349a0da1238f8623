/*
 * Rewrites a workflow definition held as JSON text so that the user names in it become mapped
 * cloud user IDs. populateCloudData parses the text once and passes the same mutable tree to three
 * walkers: one for user-type parameters, one for preassigned approvers under each state, and one
 * for user references inside trigger actions. Each walker resolves a name through UserAccessor to
 * a user key and looks up USERS_KEY_PREFIX plus that key in the mapping. It writes any hit back
 * into the tree in place and leaves names that don't resolve, or have no mapping, unchanged. The
 * edited tree is then turned back into a string.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import static com.brineren.confluence.cloud.migration.usecases.infrastructure.MigrationNamesSpaces.USERS_KEY_PREFIX;

@Component("cloudWorkflowUserIdPopulationUseCase")
public class CloudWorkflowUserIdPopulationUseCase implements CloudPopulationData<String> {

    private static final Logger log = LoggerFactory.getLogger(CloudWorkflowUserIdPopulationUseCase.class);
    private static final String USER = "user";
    private static final String WP_DEFAULT_VALUE = "defaultValue";
    private final UserAccessor userAccessor;
    private final ObjectMapper objectMapper;


    /**
     * Only UserAccessor is injected; the ObjectMapper is built here and is used in this class only
     * to parse the incoming workflow text.
     */
    public CloudWorkflowUserIdPopulationUseCase(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
        this.objectMapper = new ObjectMapper();
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }


    /**
     * An empty mapping returns the input string as it is, without parsing it, so even text that is
     * not JSON passes through unchanged on that path.
     */
    @Override
    public String populateCloudData(String cloudWorkflow, Map<String, String> contentMapping) {
        ObjectNode rootNode;
        if (contentMapping.isEmpty()) {
            return cloudWorkflow;
        }
        try {
            // The root must be a JSON object for this cast. The helpers below edit this tree in
            // place, and the final toString picks up their changes.
            rootNode = (ObjectNode) objectMapper.readTree(cloudWorkflow);
            mapParameterCloudIds(contentMapping, rootNode);
            ArrayNode statesNode = (ArrayNode) rootNode.get("states");
            if (!Objects.isNull(statesNode) && statesNode.isArray()) {
                // Each state is handled on its own; a state without an approvals array is skipped
                // inside mapApprovalsCloudIds.
                statesNode.forEach(stateNode -> mapApprovalsCloudIds(contentMapping, stateNode));
            }
            JsonNode triggersNode = rootNode.get("triggers");
            if (!Objects.isNull(triggersNode) && triggersNode.isArray()) {
                triggersNode.forEach(triggerNode -> mapActionsCloudIds(contentMapping, triggerNode));
            }
        } catch (JsonProcessingException e) {
            // A parse failure is logged and rethrown unchecked, so the caller gets no partial
            // result.
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }

        return rootNode.toString();
    }

    /**
     * Handles only parameters whose type is "user", replacing the comma-separated names in
     * defaultValue. For example, "alice, bob", where alice resolves to key k1 and
     * USERS_KEY_PREFIX+k1 maps to c-1 and bob does not resolve, becomes "c-1,bob". Trimming also
     * drops the spaces around names that are kept.
     */
    private void mapParameterCloudIds(final Map<String, String> userMapping, final JsonNode workflowMarkupNode) {
        final var parameters = workflowMarkupNode.get("parameters");

        if (Objects.isNull(parameters) || !parameters.isArray()) {
            return;
        }

        for (final var parameter : parameters) {

            if (!USER.equals(parameter.get("type").asText())) {
                continue;
            }

            final var parameterObject = (ObjectNode) parameter;
            final var valueNode = (TextNode) parameter.get(WP_DEFAULT_VALUE);

            // A user parameter with no default value has nothing to map and is left untouched.
            if (valueNode == null) {
                continue;
            }

            var userIds = valueNode.asText().split(",");

            final String cloudUserIds = Arrays.stream(userIds)
                    .map(String::trim)
                    .map(userId -> {
                        final var user = userAccessor.getUserByName(userId);
                        if (user != null) {
                            final var mappedUser = userMapping.get(MigrationNamesSpaces.USERS_KEY_PREFIX + user.getKey().getStringValue());
                            return mappedUser != null ? mappedUser : userId;
                        }

                        return userId;
                    })
                    .collect(Collectors.joining(","));

            parameterObject.put(WP_DEFAULT_VALUE, cloudUserIds);
        }
    }


    /**
     * Reads approvals[].preassignedUsers.items as an array of names and replaces each mapped entry
     * by index with the cloud ID as a text element. Approvals without preassignedUsers are
     * skipped.
     */
    private void mapApprovalsCloudIds(Map<String, String> userMapping, JsonNode stateNode) {
        var approvals = stateNode.get("approvals");
        if(Objects.isNull(approvals) || !approvals.isArray()) return;
        for (JsonNode approvalNode : approvals) {
            var preassignedUsers = Objects.nonNull(approvalNode.get("preassignedUsers")) ?
                    (ArrayNode) approvalNode.get("preassignedUsers").get("items") : null;
            if (Objects.isNull(preassignedUsers) || !preassignedUsers.isArray()) continue;
            for (int i = 0; i < preassignedUsers.size(); i++) {
                var value = preassignedUsers.get(i).asText();
                var confluenceUser = userAccessor.getUserByName(value);
                if (Objects.nonNull(confluenceUser) && Objects.nonNull(userMapping.get(USERS_KEY_PREFIX + confluenceUser.getKey().getStringValue()))) {
                    preassignedUsers.set(i, userMapping.get(USERS_KEY_PREFIX + confluenceUser.getKey().getStringValue()));
                }
            }
        }
    }

    /**
     * Dispatches on each action's "action" value. Actions whose value matches none of the listed
     * cases are not changed.
     */
    private void mapActionsCloudIds(Map<String, String> userMapping, JsonNode triggerNode) {
        var actions = triggerNode.get("actions");
        if (Objects.isNull(actions) || !actions.isArray()) return;
        for (JsonNode actionNode : actions) {
            switch (actionNode.get("action").asText()) {
                case "send-email":
                    mapSendEmailAction(userMapping, (ArrayNode) actionNode.get("recipients"));
                case "add-restrictions":
                case "set-restrictions":
                    mapRestrictionActions(userMapping, (ArrayNode) actionNode.get("restrictions"));
            }
        }
    }

    /**
     * Only object entries in recipients that carry a "user" field are rewritten; other entries,
     * and entries without that field, stay as they are.
     */
    private void mapSendEmailAction(Map<String, String> userMapping, ArrayNode recipients) {
        if (Objects.isNull(recipients)) return;
        for (int i = 0; i < recipients.size(); i++) {
            if (recipients.get(i) instanceof ObjectNode) {
                ObjectNode value = (ObjectNode) recipients.get(i);
                var userJsonNode = (TextNode) value.get("user");
                if (Objects.nonNull(userJsonNode)) {
                    var confluenceUser = userAccessor.getUserByName(userJsonNode.asText());
                    if (Objects.nonNull(confluenceUser) && Objects.nonNull(userMapping.get(USERS_KEY_PREFIX + confluenceUser.getKey().getStringValue()))) {
                        value.put( "user",userMapping.get(USERS_KEY_PREFIX + confluenceUser.getKey().getStringValue()));
                    }
                }
            }
        }
    }

    /**
     * Each restriction may carry a "user" array of names; mapped names are replaced by index, and
     * restrictions without that field are skipped.
     */
    private void mapRestrictionActions(Map<String, String> userMapping, ArrayNode restrictions) {
        if (Objects.isNull(restrictions)) return;
        ArrayNode users = null;
        for (int r = 0; r < restrictions.size(); r++) {
            if (Objects.nonNull(restrictions.get(r).get("user"))) {
                users = (ArrayNode) restrictions.get(r).get("user");
                for (int i = 0; i < users.size(); i++) {
                    var confluenceUser = userAccessor.getUserByName(users.get(i).asText());
                    if (Objects.nonNull(confluenceUser) && Objects.nonNull(userMapping.get(USERS_KEY_PREFIX + confluenceUser.getKey().getStringValue()))) {
                        users.set(i, userMapping.get(USERS_KEY_PREFIX + confluenceUser.getKey().getStringValue()));
                    }
                }
            }
        }
    }
}
