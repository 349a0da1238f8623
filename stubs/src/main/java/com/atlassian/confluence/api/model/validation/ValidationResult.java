// Stand-in for the host type com.atlassian.confluence.api.model.validation.ValidationResult: whether a model passed
// validation, and the errors.
package com.atlassian.confluence.api.model.validation;

import java.util.List;

public class ValidationResult {
    private final List<ValidationError> errors;

    private final boolean authorized;

    public ValidationResult(List<ValidationError> errors) { this(errors, true); }

    /** A result of a user who may not make the change is not successful, with or without errors. */
    public ValidationResult(List<ValidationError> errors, boolean authorized) { this.errors = errors; this.authorized = authorized; }
    public boolean isAuthorized() { return authorized; }
    /** The site is never in read-only mode here. */
    public boolean isAllowedInReadOnlyMode() { return true; }
    public boolean isSuccessful() { return authorized && isValid(); }
    public boolean isValid() { return errors.isEmpty(); }
    public boolean isNotSuccessful() { return !isSuccessful(); }
    public List<ValidationError> getErrors() { return errors; }
}
