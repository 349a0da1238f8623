// Stand-in for the host type com.atlassian.user.EntityException: a failure of user management.
package com.atlassian.user;

public class EntityException extends Exception {
}
