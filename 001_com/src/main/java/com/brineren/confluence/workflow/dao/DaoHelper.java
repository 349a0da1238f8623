/*
 * Resolves a user name to that user's key, with an optional cache supplied by the caller to skip
 * repeated lookups.
 */
package com.brineren.confluence.workflow.dao;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.spring.container.ContainerManager;
import com.brineren.confluence.license.WorkflowsFeatureManagerImpl;

import java.util.Map;

public class DaoHelper {
    /**
     * Returns the cached key if there is one, returns the special workflows user name as it is,
     * and otherwise asks the user accessor. A name with no user or no key maps to itself, so an
     * unknown "user1" returns "user1".
     */
    public static String getUserNameOrKey(String username, Map<String, String> userNameCache) {
        // faster, saves method invocations
        if (userNameCache != null) {
            if (userNameCache.containsKey(username)) {
                return userNameCache.get(username);
            }
        }

        // If it is our special user, do not check the external system for a user key
        if (username != null && WorkflowsFeatureManagerImpl.isWorkflowsUser(username)) {
            return username;
        }
        String userKey = null;
        ConfluenceUser user = getUserAccessor().getUserByName(username);
        if (user != null && user.getKey() != null) {
            userKey = user.getKey().getStringValue();
        }
        // The fallback is cached too, so with a cache an unknown name is looked up only once.
        userKey = userKey != null ? userKey : username;
        if(userNameCache != null){
            userNameCache.put(username, userKey);
        }
        return userKey;
    }

    private static UserAccessor getUserAccessor() {
        return (UserAccessor) ContainerManager.getComponent("userAccessor");
    }
}
