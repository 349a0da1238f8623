// Stand-in for the host type com.atlassian.user.Entity: a named user-management entity.
package com.atlassian.user;

public interface Entity {
    String getName();
}
