/*
 * Holds one row of a workflow task report as ten text values, pairing page details (title, link,
 * state) with the details of one task. Values are collected on the nested builder through chained
 * setters and passed by position to the package-private constructor by build(). The entry itself
 * offers only getters, so its values cannot change after construction.
 */
package com.brineren.confluence.workflowreports.model;

public class ExportWorkflowTaskReportEntry
{
    /**
     * The first three fields describe the page; the group below describes the task.
     */
    private String pageTitle;
    private String pageLink;
    private String state;

    private String taskName;
    private String status;
    private String assignedBy;
    private String assignmentDate;
    private String assignedTo;
    private String dueDate;
    /**
     * timeSpent is text like every other field, so any duration arithmetic has to be done before
     * the value is handed to the builder.
     */
    private String timeSpent;

    /**
     * Package-private; the ten String parameters are matched by position, so build() must pass
     * them in exactly this order, and a swap would compile unnoticed.
     */
    ExportWorkflowTaskReportEntry(String pageTitle, String pageLink, String state, String taskName, String status, String assignedBy, String assignmentDate, String assignedTo, String dueDate, String timeSpent) {
        this.pageTitle = pageTitle;
        this.pageLink = pageLink;
        this.state = state;
        this.taskName = taskName;
        this.status = status;
        this.assignedBy = assignedBy;
        this.assignmentDate = assignmentDate;
        this.assignedTo = assignedTo;
        this.dueDate = dueDate;
        this.timeSpent = timeSpent;
    }

    /**
     * Returns a new, empty builder; every value left unset stays null in the built entry.
     */
    public static ExportWorkflowTaskReportEntryBuilder builder() {
        return new ExportWorkflowTaskReportEntryBuilder();
    }

    public String getPageTitle() {
        return this.pageTitle;
    }

    public String getPageLink() {
        return this.pageLink;
    }

    public String getState() {
        return this.state;
    }

    public String getTaskName() {
        return this.taskName;
    }

    public String getStatus() {
        return this.status;
    }

    public String getAssignedBy() {
        return this.assignedBy;
    }

    public String getAssignmentDate() {
        return this.assignmentDate;
    }

    public String getAssignedTo() {
        return this.assignedTo;
    }

    public String getDueDate() {
        return this.dueDate;
    }

    public String getTimeSpent() {
        return this.timeSpent;
    }

    /**
     * Mutable mirror of the entry's fields. Each setter overwrites its value and returns this for
     * chaining, so a later call for the same field wins.
     */
    public static class ExportWorkflowTaskReportEntryBuilder
    {
        private String pageTitle;
        private String pageLink;
        private String state;
        private String taskName;
        private String status;
        private String assignedBy;
        private String assignmentDate;
        private String assignedTo;
        private String dueDate;
        private String timeSpent;

        /**
         * Package-private; callers outside the package obtain builders through
         * ExportWorkflowTaskReportEntry.builder().
         */
        ExportWorkflowTaskReportEntryBuilder() {
        }


        public ExportWorkflowTaskReportEntryBuilder pageTitle(String pageTitle) {
            this.pageTitle = pageTitle;
            return this;
        }

        public ExportWorkflowTaskReportEntryBuilder pageLink(String pageLink) {
            this.pageLink = pageLink;
            return this;
        }

        public ExportWorkflowTaskReportEntryBuilder state(String state) {
            this.state = state;
            return this;
        }

        public ExportWorkflowTaskReportEntryBuilder taskName(String taskName) {
            this.taskName = taskName;
            return this;
        }

        public ExportWorkflowTaskReportEntryBuilder status(String status) {
            this.status = status;
            return this;
        }

        public ExportWorkflowTaskReportEntryBuilder assignedBy(String assignedBy) {
            this.assignedBy = assignedBy;
            return this;
        }

        public ExportWorkflowTaskReportEntryBuilder assignmentDate(String assignmentDate) {
            this.assignmentDate = assignmentDate;
            return this;
        }

        public ExportWorkflowTaskReportEntryBuilder assignedTo(String assignedTo) {
            this.assignedTo = assignedTo;
            return this;
        }

        public ExportWorkflowTaskReportEntryBuilder dueDate(String dueDate) {
            this.dueDate = dueDate;
            return this;
        }

        public ExportWorkflowTaskReportEntryBuilder timeSpent(String timeSpent) {
            this.timeSpent = timeSpent;
            return this;
        }

        /**
         * May be called more than once; each call produces a separate entry from the values set so
         * far.
         */
        public ExportWorkflowTaskReportEntry build() {
            return new ExportWorkflowTaskReportEntry(pageTitle, pageLink, state, taskName, status, assignedBy, assignmentDate, assignedTo, dueDate, timeSpent);
        }

        /**
         * Lists the builder's pending values; the entry class defines no toString, so only the
         * builder prints its fields this way.
         */
        public String toString() {
            return "ExportWorkflowTaskReportEntry.ExportWorkflowTaskReportEntryBuilder(pageTitle=" + this.pageTitle + ", pageLink=" + this.pageLink + ", state=" + this.state + ", taskName=" + this.taskName + ", status=" + this.status + ", assignedBy=" + this.assignedBy + ", assignmentDate=" + this.assignmentDate + ", assignedTo=" + this.assignedTo + ", dueDate=" + this.dueDate + ", timeSpent=" + this.timeSpent + ")";
        }
    }
}
