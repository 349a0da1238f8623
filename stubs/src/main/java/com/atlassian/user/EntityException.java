// Stand-in for the host type com.atlassian.user.EntityException: a failure of user management.
package com.atlassian.user;

public class EntityException extends Exception {
    public EntityException() { }
    public EntityException(String message) { super(message); }
    public EntityException(String message, Throwable cause) { super(message, cause); }
    public EntityException(Throwable cause) { super(cause); }
}
