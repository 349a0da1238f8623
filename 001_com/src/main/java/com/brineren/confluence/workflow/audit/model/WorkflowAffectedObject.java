package com.brineren.confluence.workflow.audit.model;

/**
 * The object an audit record is about (a page, a space, a workflow template, a parameter): its name and type.
 */
public final class WorkflowAffectedObject {

    private final String name;
    private final String objectType;

    public WorkflowAffectedObject(String name, String objectType) {
        this.name = name;
        this.objectType = objectType;
    }

    public String getName() {
        return name;
    }

    public String getObjectType() {
        return objectType;
    }
}
