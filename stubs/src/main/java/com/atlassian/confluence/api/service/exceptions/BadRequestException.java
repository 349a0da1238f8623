// Stand-in for the host type com.atlassian.confluence.api.service.exceptions.BadRequestException: an API call had
// invalid input.
package com.atlassian.confluence.api.service.exceptions;

public class BadRequestException extends ServiceException {
    public BadRequestException(String message) { super(message); }
}
