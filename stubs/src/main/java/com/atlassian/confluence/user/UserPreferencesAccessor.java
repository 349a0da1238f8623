// Stand-in for the host service userPreferencesAccessor (com.atlassian.confluence.user.UserPreferencesAccessor):
// the Confluence preferences (time zone) of a user.
package com.atlassian.confluence.user;

import com.atlassian.user.User;

@standin.HostService({"userPreferencesAccessor"})
public class UserPreferencesAccessor {
    private final UserAccessor userAccessor;

    public UserPreferencesAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public ConfluenceUserPreferences getConfluenceUserPreferences(User user) {
        return userAccessor.getConfluenceUserPreferences(user);
    }
}
