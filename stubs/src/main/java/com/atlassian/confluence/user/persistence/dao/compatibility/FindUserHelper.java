// Stand-in for the host type com.atlassian.confluence.user.persistence.dao.compatibility.FindUserHelper: finds a
// user by name through the host's user accessor.
package com.atlassian.confluence.user.persistence.dao.compatibility;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.component.ComponentLocator;

public class FindUserHelper {
    public static ConfluenceUser getUserByUsername(String username) {
        UserAccessor userAccessor = ComponentLocator.getComponent(UserAccessor.class);
        return userAccessor == null || username == null ? null : userAccessor.getUserByName(username);
    }
}
