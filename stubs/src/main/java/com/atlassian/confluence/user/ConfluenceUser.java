// Stand-in for the host type com.atlassian.confluence.user.ConfluenceUser: a user with a lasting key.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;

public interface ConfluenceUser extends User {
    UserKey getKey();

}
