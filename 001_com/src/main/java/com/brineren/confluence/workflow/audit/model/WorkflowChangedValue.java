package com.brineren.confluence.workflow.audit.model;

/**
 * One value changed by an audited action: its name, the value before and the value after.
 */
public final class WorkflowChangedValue {

    private final String name;
    private final String oldValue;
    private final String newValue;

    public WorkflowChangedValue(String name, String oldValue, String newValue) {
        this.name = name;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getName() {
        return name;
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
    }
}
