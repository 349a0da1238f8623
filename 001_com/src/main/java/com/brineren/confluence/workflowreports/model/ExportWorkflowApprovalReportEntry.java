/*
 * One row of an exported approval report. The approved version's approvers are kept as a list of
 * CompletedApprover objects, while pending approvers are a single string. Lombok adds getters and
 * a builder.
 */
package com.brineren.confluence.workflowreports.model;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Getter
public class ExportWorkflowApprovalReportEntry {
    private String title;
    private String pageLink;
    private String approval;
    private String approvedVersion;
    private String approvedVersionLink;
    /**
     * The list passed in is stored as the same reference, so later changes to it show through the
     * getter.
     */
    private List<CompletedApprover> approvedVersionApprovers;
    private String pendingApprovers;
    private String status;
    private String state;
    private String updated;
    private String updatedBy;

    @Builder
    ExportWorkflowApprovalReportEntry(String title, String pageLink, String approval, String approvedVersion, String approvedVersionLink, List<CompletedApprover> approvedVersionApprovers, String pendingApprovers, String status, String state, String updated, String updatedBy) {
        this.title = title;
        this.pageLink = pageLink;
        this.approval = approval;
        this.approvedVersion = approvedVersion;
        this.approvedVersionLink = approvedVersionLink;
        this.approvedVersionApprovers = approvedVersionApprovers;
        this.pendingApprovers = pendingApprovers;
        this.status = status;
        this.state = state;
        this.updated = updated;
        this.updatedBy = updatedBy;
    }

    /**
     * Holds one completed approver's display name, action and date, all as preformatted strings
     * with getters only.
     */
    @Getter
    public static class CompletedApprover {
        private String displayName;
        private String action;
        private String date;

        public CompletedApprover(String displayName, String action, String date) {
            this.displayName = displayName;
            this.action = action;
            this.date = date;
        }
    }
}
