/*
 * Lists the fields that action results can be sorted by, each with its request string and a
 * function that reads that value from an ActionReport, for use as a sort key.
 */
package com.brineren.confluence.documentActions.services.model.search;

import com.brineren.confluence.documentActions.rest.model.ActionReport;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Function;

public enum SortingFields {
    DUE_DATE("dueDate", ActionReport::getDueDate),
    ASSIGNMENT_DATE("assignmentDate", ActionReport::getAssignmentDate);

    private final String value;
    private final Function<ActionReport, Object> keyExtractor;

    SortingFields(String value, Function<ActionReport, Object> keyExtractor) {
        this.value = value;
        this.keyExtractor = keyExtractor;
    }

    /**
     * Compares against the request string, not the constant name, ignoring case: "duedate" gives
     * DUE_DATE, while "DUE_DATE" or null gives an empty Optional.
     */
    public static Optional<SortingFields> fromString(String text) {
        return Arrays.stream(SortingFields.values())
                .filter(sorting -> sorting.value.equalsIgnoreCase(text))
                .findFirst();
    }

    public String getValue() {
        return value;
    }

    public Function<ActionReport, Object> getKeyExtractor() {
        return keyExtractor;
    }
}
