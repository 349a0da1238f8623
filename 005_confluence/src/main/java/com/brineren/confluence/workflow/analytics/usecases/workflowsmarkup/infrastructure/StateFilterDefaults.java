/*
 * Applies the same default check as FilterDefaults to a smaller set of keys; here changeDueDate
 * defaults to false instead of true.
 */
package com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup.infrastructure;

import com.brineren.confluence.states.model.StateColour;

public class StateFilterDefaults {

    /**
     * Unlisted keys return false, so they are always reported as non-default.
     */
    public static <T> boolean isDefaultValue(String key, T value) {
        switch (key) {
            case "changeDueDate":
                return value.equals(false);
            case "minimum":
                return value.equals("1");
            case "colour":
                return StateColour.isDefaultColor((String)value);
            default:
                return false;
        }
    }

    public static <T> boolean isNotDefaultValue(String key, T value) {
        return !isDefaultValue(key, value);
    }

}
