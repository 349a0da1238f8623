/*
 * Decides, for each known setting key, whether a value equals that key's default, so callers can
 * tell which settings differ from it. Keys not listed in the switch are never treated as default,
 * and isNotDefaultValue is the plain negation.
 */
package com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup.infrastructure;

import com.brineren.confluence.states.model.StateColour;

import java.util.Arrays;

public class FilterDefaults {

    public static <T> boolean isDefaultValue(String key, T value) {
        // The key must not be null, and for listed keys the value must not be null, because the
        // check calls equals on it. Boolean keys match only Boolean values, so the string "false"
        // is not a default.
        switch (key) {
            case "rememberAssignees":
            case "roles":
            case "invertLabels":
            case "updateStatus":
                return value.equals(false);
            case "rejectLabel":
                return value.equals("Reject");
            case "approveLabel":
                return value.equals("Approve");
            case "minimum":
                return value.equals("1");
            case "approverRequestOption":
            case "changeDueDate":
            case "displayProgressTracker":
            case "active":
                return value.equals(true);
            // Either order of the two-element list counts as default; a list with more items,
            // fewer items or other items does not.
            case "contentTypes":
            case "visibleContentTypes":
                return value.equals(Arrays.asList("blogpost", "page")) || value.equals(Arrays.asList("page", "blogpost"));
            case "colour":
                // The cast requires a String value for this key.
                return StateColour.isDefaultColor((String)value);
            default:
                return false;
        }
    }

    public static <T> boolean isNotDefaultValue(String key, T value) {
        return !isDefaultValue(key, value);
    }

}
