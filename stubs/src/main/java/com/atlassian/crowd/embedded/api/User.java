// Stand-in for the host type com.atlassian.crowd.embedded.api.User: a user of the user directory.
package com.atlassian.crowd.embedded.api;

public interface User {
    String getName();

    String getDisplayName();

    String getEmailAddress();

    boolean isActive();
}
