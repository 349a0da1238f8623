/*
 * Maps each action type to the CQL field that its user-key condition targets and to the property
 * path to expand in results; SearchQuery.Builder reads both values when it builds a query.
 */
package com.brineren.confluence.documentActions.services.model.search;

import java.util.Arrays;
import java.util.Optional;

public enum ActionTypes {
    APPROVAL("content.property[comalaworkflowspendingapprovers].userKeyList",
            "content.metadata.properties.comalaworkflowsapprovals"),
    TASK("content.property[comalaworkflowstasks].userKeyListContentProperty.userKeyList",
            "content.metadata.properties.comalaworkflowstasks.pendingTasksContentProperties");

    private final String cqlField;
    private final String expandedField;

    ActionTypes(String cqlField, String expandedField) {
        this.cqlField = cqlField;
        this.expandedField = expandedField;
    }

    /**
     * Compares against the constant name ignoring case, so "task" or "Task" gives TASK, while
     * unknown text or null gives an empty Optional.
     */
    public static Optional<ActionTypes> fromString(String text) {
        return Arrays.stream(ActionTypes.values())
                .filter(type -> type.name().equalsIgnoreCase(text))
                .findFirst();
    }

    public String getCqlField() {
        return cqlField;
    }

    public String getExpandedField() {
        return expandedField;
    }
}
