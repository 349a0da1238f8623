// Stand-in for the host type com.atlassian.user.Group: a named group of users.
package com.atlassian.user;

public interface Group extends Entity {
}
