/*
 * Lists the kinds of workflow parameter, each with a lowercase name that toString returns and
 * parse reads back, so parse(type.toString()) gives the same type.
 */
package com.brineren.workflow.model;

public enum WorkflowParameterType {
    STRING("string"),
    USER("user"),
    USERORGROUP("userorgroup"),
    GROUP("group"),
    DURATION("duration"),
    LIST("list");

    public static final WorkflowParameterType DEFAULT = STRING;
    private String name;

    WorkflowParameterType(String name) {
        this.name = name;
    }

    /**
     * Matches case-sensitively against the stored lowercase name, not the constant name: "user"
     * gives USER, but "USER", null or any unknown text gives STRING instead of throwing.
     */
    public static WorkflowParameterType parse(String name) {
        for (WorkflowParameterType workflowParameterType : WorkflowParameterType.values()) {
            if (workflowParameterType.name.equals(name)) {
                return workflowParameterType;
            }
        }
        return DEFAULT;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        return getName();
    }
}
