// Stand-in for the host type com.atlassian.confluence.api.service.exceptions.NotFoundException: the thing asked
// for does not exist.
package com.atlassian.confluence.api.service.exceptions;

public class NotFoundException extends ServiceException {
    public NotFoundException(String message) { super(message); }
    public NotFoundException(String message, Throwable cause) { super(message, cause); }
}
