// Stand-in for the host type com.atlassian.crowd.exception.ApplicationPermissionException: the caller may not do
// what it asked.
package com.atlassian.crowd.exception;

public class ApplicationPermissionException extends Exception {
    public ApplicationPermissionException(String message) {
        super(message);
    }
}
