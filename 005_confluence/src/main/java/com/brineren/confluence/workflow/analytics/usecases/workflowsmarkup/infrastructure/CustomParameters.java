/*
 * Lists two parameter labels and checks whether a string matches one of them, ignoring case.
 */
package com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup.infrastructure;

import java.util.Arrays;

public enum CustomParameters {

   EDITOR_IN_CHIEF("Editor in Chief"),

   EXPIRATION_PERIOD("Expiration period");

    private final String value;

    CustomParameters(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the display label rather than the constant name, so concatenation yields "Editor in
     * Chief".
     */
    @Override
    public String toString() {
        return getValue();
    }

    /**
     * Returns false for null; otherwise it compares the string with each label using
     * equalsIgnoreCase, so "expiration PERIOD" matches EXPIRATION_PERIOD.
     */
    public static boolean isCustomParameterFromSampleWorkflow(String value) {
        if (value == null) {
            return false;
        }

        return Arrays.stream(CustomParameters.values())
                .anyMatch(action -> action.getValue().equalsIgnoreCase(value));
    }
}
