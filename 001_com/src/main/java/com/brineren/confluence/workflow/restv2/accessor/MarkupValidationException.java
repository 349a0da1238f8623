package com.brineren.confluence.workflow.restv2.accessor;

import java.util.List;

/**
 * The JSON markup does not follow the workflow schema; holds every violation found.
 */
public class MarkupValidationException extends Exception {

    private final List<String> errors;

    public MarkupValidationException(List<String> errors) {
        super(String.join("\n", errors));
        this.errors = errors;
    }

    public List<String> getErrors() {
        return errors;
    }
}
