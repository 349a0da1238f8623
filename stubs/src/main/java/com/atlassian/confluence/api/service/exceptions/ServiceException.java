// Stand-in for the host type com.atlassian.confluence.api.service.exceptions.ServiceException: an API service call
// failed.
package com.atlassian.confluence.api.service.exceptions;

public class ServiceException extends RuntimeException {
    public ServiceException(String message) { super(message); }
    public ServiceException(String message, Throwable cause) { super(message, cause); }
    public ServiceException(Throwable cause) { super(cause); }
}
