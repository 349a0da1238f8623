/*
 * Wraps a set of user key strings for JSON under the userKeyList property, readable by Jackson 2
 * and codehaus Jackson through the annotated getter and private constructor. The factories build
 * it from strings as given or from SAL UserKey objects converted to their string values. empty()
 * and fromUserKeys with null or empty input give a fresh empty set.
 */
package com.brineren.confluence.dataextractor.model;

import com.atlassian.sal.api.user.UserKey;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

@JsonAutoDetect
@org.codehaus.jackson.annotate.JsonAutoDetect
public class UserKeyListContentProperty {

    /**
     * This is not final and stays null after the public no-arg constructor. toString treats a
     * null set as empty.
     */
    private Set<String> userKeyList;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    public Set<String> getUserKeyList() {
        return userKeyList;
    }

    public UserKeyListContentProperty() {
    }

    private UserKeyListContentProperty(@org.codehaus.jackson.annotate.JsonProperty("userKeyList") Set<String> userKeyList) {
        this.userKeyList = userKeyList;
    }

    public static UserKeyListContentProperty fromKeys(Set<String> userKeys) {
        // Unlike fromUserKeys this has no null check: a null set is stored as null, and any set is
        // kept as passed.
        return new UserKeyListContentProperty(userKeys);
    }

    public static UserKeyListContentProperty fromUserKeys(Set<UserKey> userKeys) {
        if (userKeys == null || userKeys.isEmpty()) {
            return new UserKeyListContentProperty(new HashSet<>());
        } else {
            // Each key becomes its getStringValue, and Collectors.toSet drops duplicates, e.g. two
            // UserKey objects with the same value give one string.
            Set<String> userKeysSet = userKeys.stream().map(UserKey::getStringValue).collect(Collectors.toSet());
            return new UserKeyListContentProperty(userKeysSet);
        }
    }

    public static UserKeyListContentProperty empty() {
        return new UserKeyListContentProperty(new HashSet<>());
    }

    @Override
    public String toString() {
        // Keys k1 and k2 give k1,k2 or k2,k1, depending on the set's iteration order.
        return userKeyList == null ? "" : String.join(",", userKeyList);
    }
}
