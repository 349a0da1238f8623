/*
 * Plain field holder for a page's workflow summary: the workflow, the current state and who
 * started it and when, the due date, the last final version, and presence flags.
 */
package com.brineren.confluence.dataextractor.model;

public class WorkflowsContentPropertyModel {
    public String workflowName;
    public String currentState;
    public String currentStateColour;
    /**
     * Timestamps and dueDate are boxed Longs, so they can be null instead of zero.
     */
    public Long currentStateStart;
    public String currentStateStartedBy;
    public String currentStateStartedByUserKey;
    public UserContentPropertyModel currentStateStartedByInfo;
    /**
     * Kept as Strings, not booleans, so this and the has flags can be null.
     */
    public String isFinal;

    public Long dueDate;

    public Integer lastFinalVersionId;
    public String lastFinalVersionNumber;
    public Long lastFinalVersionDate;

    public String hasWorkflow;
    public String hasApprovals;
    public String hasTasks;

}
