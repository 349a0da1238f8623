// Stand-in for the host type com.atlassian.user.User: a user with full name and e-mail.
package com.atlassian.user;

public interface User extends Entity, java.security.Principal {
    String getFullName();

    String getEmail();
}
