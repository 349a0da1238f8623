// Stand-in for the host type com.atlassian.confluence.api.service.exceptions.ReadOnlyException: the site is in
// read-only mode.
package com.atlassian.confluence.api.service.exceptions;

import com.atlassian.confluence.api.model.validation.ValidationResult;

public class ReadOnlyException extends ServiceException {
    public ReadOnlyException(String message) { super(message); }

    public ReadOnlyException(String message, Throwable cause) { super(message, cause); }

    public ReadOnlyException(String message, ValidationResult validationResult) { super(message); }
}
