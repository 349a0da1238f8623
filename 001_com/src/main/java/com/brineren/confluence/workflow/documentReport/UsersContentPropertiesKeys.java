/*
 * Turns a stored JSON content property listing approver user keys into user models, with one enum
 * constant per property key. fromString picks the constant for a property key. The JSON overload
 * parses the content and reads its "userKeyList" entry, then hands the keys to the list overload.
 * The list overload resolves each key through getUserDataFromKey. Nothing is shared between calls
 * except the logger, so the methods can be called in any order.
 */
package com.brineren.confluence.workflow.documentReport;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.user.UserKey;
import com.brineren.confluence.dataextractor.model.UserContentPropertyModel;
import com.brineren.confluence.dataextractor.model.UserContentPropertyModelBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Approvers who follow the workflow status are stored as Json Content under different keys.
 */
public enum UsersContentPropertiesKeys {
    /**
     * Approver user keys are stored as a Json Content under the following property key "comalaworkflowspendingapprovers"
     * {
     * "userKeyList": [
     * Data List of userKeys String
     * ]
     * }
     */
    COMALA_WORKFLOWS_PENDING_APPROVERS("comalaworkflowspendingapprovers"),
    /**
     * Approver user keys are stored as a Json Content under the following property key "comalaworkflowsfinishedapprovers"
     * {
     * "userKeyList": [
     * Data List of userKeys String
     * ]
     * }
     */
    COMALA_WORKFLOWS_FINISHED_APPROVERS("comalaworkflowsfinishedapprovers"),
    /**
     * Approver user keys are stored as a Json Content under the following property key "comalaworkflowslastfinalversionapprovers"
     * {
     * "userKeyList": [
     * Data List of userKeys String
     * ]
     * }
     */
    COMALA_WORKFLOWS_LAST_FINAL_VERSION_APPROVERS("comalaworkflowslastfinalversionapprovers");

    private static final Logger log = LoggerFactory.getLogger(UsersContentPropertiesKeys.class);
    private final String value;

    UsersContentPropertiesKeys(String value) {this.value = value;}

    /**
     * Matching ignores case, so "ComalaWorkflowsPendingApprovers" yields
     * COMALA_WORKFLOWS_PENDING_APPROVERS. Unknown or null text gives an empty Optional, since
     * equalsIgnoreCase returns false for null.
     */
    public static Optional<UsersContentPropertiesKeys> fromString(String text) {
        return Arrays.stream(UsersContentPropertiesKeys.values())
                .filter(userData -> userData.value.equalsIgnoreCase(text))
                .findFirst();
    }

    /**
     * Parsing is the same for every constant; the constant only appears in the warning log. JSON
     * that cannot be parsed is logged and yields an empty list instead of an exception.
     */
    public List<UserContentPropertyModel> getUserData(String json, final UserAccessor accessor) {
        final List<UserContentPropertyModel> result = new ArrayList<>();
        LinkedHashMap approvers = null;
        try {
            final ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
            approvers = objectMapper.readValue(json, LinkedHashMap.class);
        } catch (Exception ex) {
            // SLF4J fills the two placeholders with the JSON and the constant, and logs the
            // trailing exception with its stack trace.
            log.warn("Cannot extract approvers key list from JsonContent Property {} : {}", json, this, ex);
        }
        if (approvers != null) {
            Object userKeyValue = approvers.get("userKeyList");
            // "userKeyList" may hold one string or an array, so {"userKeyList":"k1"} becomes
            // ["k1"]. A missing entry gives null, which the list overload turns into an empty
            // list.
            List<String> userKeyList = userKeyValue instanceof String
                    ? Collections.singletonList((String) userKeyValue)
                    : (List<String>) userKeyValue;
            return getUserData(userKeyList, accessor);
        }
        return result;
    }

    /**
     * Keeps input order and skips keys that resolve to no user. For example, ["k1","gone","k2"]
     * yields two models when "gone" is unknown.
     */
    public List<UserContentPropertyModel> getUserData(List<String> userKeyList, final UserAccessor accessor) {
        List<UserContentPropertyModel> result = new ArrayList<>();
        if (userKeyList != null) {
            for (String key : userKeyList) {
                UserContentPropertyModel userContentPropertyModel = this.getUserDataFromKey(key, accessor);
                if (userContentPropertyModel != null) {
                    result.add(userContentPropertyModel);
                }
            }
        }
        return result;
    }

    /**
     * Returns null when the accessor finds no user for the key, so callers must check the result.
     * The model carries the login name, full name, profile picture URI and the key as given.
     */
    public UserContentPropertyModel getUserDataFromKey(String key, final UserAccessor accessor) {
        ConfluenceUser userByKey = accessor.getUserByKey(new UserKey(key));
        if (userByKey != null) {
            ProfilePictureInfo userProfilePicture = accessor.getUserProfilePicture(userByKey);
            return new UserContentPropertyModelBuilder()
                    .withUserName(userByKey.getName())
                    .withDisplayName(userByKey.getFullName())
                    .withPath(userProfilePicture.getUriReference())
                    .withUserKey(key)
                    .build();
        } else {
            log.warn("Could NOT resolve data for userKey {}", key);
        }
        return null;
    }
}
