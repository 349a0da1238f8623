package com.brineren.confluence.workflow.usage.rest.model;

/**
 * The kinds of workflows usage report, by the name that the REST calls and download URLs use.
 */
public enum WorkflowsReport {
    PAGE("page"),
    SPACE("space"),
    RESTRICTIONS("restrictions"),
    METADATA("metadata");

    private final String name;

    WorkflowsReport(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
