// Stand-in for the host type com.atlassian.confluence.core.service.ServiceCommandValidator: collects the
// validation errors of a service command.
package com.atlassian.confluence.core.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ServiceCommandValidator {
    private final List<ValidationError> errors = new ArrayList<>();

    public void addValidationError(String messageKey, Object... args) {
        errors.add(new ValidationError(messageKey, args));
    }

    public Collection<ValidationError> getValidationErrors() {
        return errors;
    }
}
