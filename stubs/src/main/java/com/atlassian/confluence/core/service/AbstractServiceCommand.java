// Stand-in for the host type com.atlassian.confluence.core.service.AbstractServiceCommand: runs the
// subclass's validation once and executes only a valid, authorised command.
package com.atlassian.confluence.core.service;

import java.util.Collection;

public abstract class AbstractServiceCommand implements ServiceCommand {
    private ServiceCommandValidator validator;

    protected abstract void validateInternal(ServiceCommandValidator validator);

    protected abstract boolean isAuthorizedInternal();

    protected abstract void executeInternal();

    @Override
    public boolean isValid() {
        return getValidationErrors().isEmpty();
    }

    @Override
    public Collection<ValidationError> getValidationErrors() {
        if (validator == null) {
            validator = new ServiceCommandValidator();
            validateInternal(validator);
        }
        return validator.getValidationErrors();
    }

    @Override
    public boolean isAuthorized() {
        return isAuthorizedInternal();
    }

    @Override
    public void execute() {
        if (!isAuthorized()) {
            throw new IllegalStateException("Not authorized");
        }
        if (!isValid()) {
            throw new IllegalStateException("Not valid: " + getValidationErrors().size() + " errors");
        }
        executeInternal();
    }
}
