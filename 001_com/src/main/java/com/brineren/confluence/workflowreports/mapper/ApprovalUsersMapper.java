/*
 * Turns a JSON content property into user names. map reads the JSON into a map and takes its
 * userKeyList entry, which may be a single string or a list. Each key is then resolved through
 * UserAccessor.
 */
package com.brineren.confluence.workflowreports.mapper;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApprovalUsersMapper {
    private static final Logger log = LoggerFactory.getLogger(ApprovalUsersMapper.class);


    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        // Lets a single value be read where an array is expected
        mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);

    }

    private final UserAccessor userAccessor;

    public ApprovalUsersMapper(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    /**
     * Returns null only when the JSON cannot be read or is the JSON literal null; a missing
     * userKeyList gives an empty list. For {"userKeyList":"k1"} the single string is wrapped into
     * a one-element list.
     */
    public List<String> map(String json) {
        LinkedHashMap<Object, Object> approvers = null;
        try {
            approvers = mapper.readValue(json, LinkedHashMap.class);
        } catch (Exception ex) {
            log.warn("Cannot extract approvers key list from JsonContent Property {} : {}", json, this, ex);
        }
        if(approvers == null) {
            return null;
        }
        Object userKeyValue = approvers.get("userKeyList");
        List<String> userKeyList = userKeyValue instanceof String
                ? Collections.singletonList((String) userKeyValue)
                : (List<String>) userKeyValue;
        return getUserNames(userKeyList, userAccessor);
    }

    /**
     * Keys that resolve to no user are skipped, so the result can be shorter than the input while
     * keeping its order.
     */
    private List<String> getUserNames(List<String> userKeyList, UserAccessor accessor) {
        List<String> result = new ArrayList<>();
        if(userKeyList!=null) {
            for (String key : userKeyList) {
                String userName = getUserDataFromKey(key, accessor);
                if (userName != null) result.add(userName);
            }
        }
        return result;
    }

    private String getUserDataFromKey(String key, UserAccessor accessor) {
        ConfluenceUser userByKey = accessor.getUserByKey(new UserKey(key));
        if(userByKey ==  null ){
            log.warn("Could NOT resolve data for userKey {}", key);
            return null;
        }
        // Returns the user name, not the display name.
        return userByKey.getName();
    }
}
