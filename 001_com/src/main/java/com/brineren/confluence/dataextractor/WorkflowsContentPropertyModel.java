/*
 * Plain data holder for the workflow state written to a page's content properties. It records the
 * current state and when it started, approval names split by outcome, approver sets, a due date
 * and the last final version. Collections start empty rather than null, so callers can add to them
 * without null checks.
 */
package com.brineren.confluence.dataextractor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class WorkflowsContentPropertyModel {
    public String workflowName;
    public String currentState;
    public String currentStateColour;
    public Date currentStateStart;
    public String currentStateStartedBy;
    public UserContentPropertyModel currentStateStartedByInfo;
    public String isFinal;
    public List<String> pendingApprovals = new ArrayList<>();
    public List<String> approvedApprovals = new ArrayList<>();
    public List<String> rejectedApprovals = new ArrayList<>();
    public List<ApprovalContentPropertyModel> approvals = new ArrayList<>();
    public Set<UserContentPropertyModel> pendingApprovers = new HashSet<>();
    public Set<UserContentPropertyModel> finishedApprovers = new HashSet<>();
    public Set<UserContentPropertyModel> lastFinalVersionApprovers = new HashSet<>();
    public Date dueDate;
    public Integer lastFinalVersionId;
    public String lastFinalVersionNumber;
    public Date lastFinalVersionDate;
    public String hasWorkflow;
}
