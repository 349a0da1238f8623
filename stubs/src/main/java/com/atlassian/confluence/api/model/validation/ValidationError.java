// Stand-in for the host type com.atlassian.confluence.api.model.validation.ValidationError: why a model failed
// validation.
package com.atlassian.confluence.api.model.validation;

public class ValidationError {
    private final String message;

    public ValidationError(String message) { this.message = message; }
    public String getMessage() { return message; }
    @Override public String toString() { return message; }
}
