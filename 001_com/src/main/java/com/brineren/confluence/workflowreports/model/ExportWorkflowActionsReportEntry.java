/*
 * One row of text for an exported workflow actions report. Every column is a string already
 * formatted by the caller. Lombok generates getters and a builder from the package-private
 * constructor.
 */
package com.brineren.confluence.workflowreports.model;

import lombok.Builder;
import lombok.Getter;

@Getter
public class ExportWorkflowActionsReportEntry {

    private String action;
    private String name;
    private String description;
    private String assignedBy;
    private String assignmentDate;
    private String dueDate;
    private String pageTitle;
    private String pageLink;
    private String spaceName;

    /**
     * The constructor is package-private, so code outside the package creates rows through the
     * generated builder().
     */
    @Builder
    ExportWorkflowActionsReportEntry(String action, String name, String description, String assignedBy,
                                     String assignmentDate, String dueDate, String pageTitle, String pageLink, String spaceName) {
        this.action = action;
        this.name = name;
        this.description = description;
        this.assignedBy = assignedBy;
        this.assignmentDate = assignmentDate;
        this.dueDate = dueDate;
        this.pageTitle = pageTitle;
        this.pageLink = pageLink;
        this.spaceName = spaceName;
    }

}
