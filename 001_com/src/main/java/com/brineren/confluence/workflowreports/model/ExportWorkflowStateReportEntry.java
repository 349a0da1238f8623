/*
 * Carries one row of a workflow state report as text values plus a list of approver names, for
 * export. Instances are put together through the nested builder. A caller gets one from builder(),
 * sets any subset of the nineteen values with chained calls, and calls build(), which passes every
 * value by position to the package-private constructor. No setters exist, so an entry's fields are
 * fixed once built, except that the approver list is shared by reference with whoever supplied it.
 */
package com.brineren.confluence.workflowreports.model;

import java.util.List;

public class ExportWorkflowStateReportEntry
{
    /**
     * Title and page link are stored as given, with no validation; a value never set on the
     * builder stays null here.
     */
    private String title;
    private String pageLink;
    private String approvedVersion;
    private String approvedVersionLink;
    /**
     * The only value that is not a String; it holds the caller's own List instance rather than a
     * copy, so later changes to that list show up in this entry.
     */
    private List<String> approvedVersionApprovers;
    private String approvedVersionDate;
    /**
     * changed, changedBy and changedByComment are kept apart from updated and updatedBy further
     * down; the entry only stores them, so their meaning is set by whichever code fills the
     * builder.
     */
    private String changed;
    private String changedBy;
    private String changedByComment;
    private String created;
    private String createdBy;
    private String dueDate;
    private String readConfirmation;
    private String state;
    private String space;
    private String spaceLink;
    private String updated;
    private String updatedBy;
    private String workflow;

    /**
     * Package-private, so code outside this package must go through the builder. Parameters are
     * matched by position and all but one are String, so reordering them here or in build() would
     * still compile but put values into the wrong fields; keep both argument lists in the same
     * order.
     */
    ExportWorkflowStateReportEntry(String title, String pageLink, String approvedVersion, String approvedVersionLink,
                                   List<String> approvedVersionApprovers, String approvedVersionDate, String changed, String changedBy,
                                   String changedByComment, String created, String createdBy, String dueDate, String readConfirmation, String state,
                                   String space, String spaceLink, String updated, String updatedBy, String workflow) {
        this.title = title;
        this.pageLink = pageLink;
        this.approvedVersion = approvedVersion;
        this.approvedVersionLink = approvedVersionLink;
        this.approvedVersionApprovers = approvedVersionApprovers;
        this.approvedVersionDate = approvedVersionDate;
        this.changed = changed;
        this.changedBy = changedBy;
        this.changedByComment = changedByComment;
        this.created = created;
        this.createdBy = createdBy;
        this.dueDate = dueDate;
        this.readConfirmation = readConfirmation;
        this.state = state;
        this.space = space;
        this.spaceLink = spaceLink;
        this.updated = updated;
        this.updatedBy = updatedBy;
        this.workflow = workflow;
    }

    /**
     * Each call returns a fresh builder with every value null, so no state carries over from one
     * entry to the next.
     */
    public static ExportWorkflowStateReportEntryBuilder builder() {
        return new ExportWorkflowStateReportEntryBuilder();
    }

    public String getTitle() {
        return this.title;
    }

    public String getPageLink() {
        return this.pageLink;
    }

    public String getApprovedVersion() {
        return this.approvedVersion;
    }

    public String getApprovedVersionLink() {
        return this.approvedVersionLink;
    }

    /**
     * Returns the stored list itself, not a copy; it is null when the builder never received
     * approvers.
     */
    public List<String> getApprovedVersionApprovers() {
        return this.approvedVersionApprovers;
    }

    public String getApprovedVersionDate() {
        return this.approvedVersionDate;
    }

    public String getChanged() {
        return this.changed;
    }

    public String getChangedBy() {
        return this.changedBy;
    }

    public String getChangedByComment() {
        return this.changedByComment;
    }

    public String getCreated() {
        return this.created;
    }

    public String getCreatedBy() {
        return this.createdBy;
    }

    public String getDueDate() {
        return this.dueDate;
    }

    public String getReadConfirmation() {
        return this.readConfirmation;
    }

    public String getState() {
        return this.state;
    }

    public String getSpace() {
        return this.space;
    }

    public String getSpaceLink() {
        return this.spaceLink;
    }

    public String getUpdated() {
        return this.updated;
    }

    public String getUpdatedBy() {
        return this.updatedBy;
    }

    public String getWorkflow() {
        return this.workflow;
    }

    /**
     * Mutable staging object that mirrors the entry's fields one for one. Each setter stores its
     * argument and returns this so calls can chain; setting a field twice keeps the last value,
     * and passing null clears it.
     */
    public static class ExportWorkflowStateReportEntryBuilder
    {
        private String title;
        private String pageLink;
        private String approvedVersion;
        private String approvedVersionLink;
        private List<String> approvedVersionApprovers;
        private String approvedVersionDate;
        private String changed;
        private String changedBy;
        private String changedByComment;
        private String created;
        private String createdBy;
        private String dueDate;
        private String readConfirmation;
        private String state;
        private String space;
        private String spaceLink;
        private String updated;
        private String updatedBy;
        private String workflow;

        /**
         * Package-private, so outside this package the only way to obtain a builder is
         * ExportWorkflowStateReportEntry.builder().
         */
        ExportWorkflowStateReportEntryBuilder() {
        }


        /**
         * Nothing is trimmed or checked here, so empty strings and nulls reach the built entry
         * unchanged.
         */
        public ExportWorkflowStateReportEntryBuilder title(String title) {
            this.title = title;
            return this;
        }

        public ExportWorkflowStateReportEntryBuilder pageLink(String pageLink) {
            this.pageLink = pageLink;
            return this;
        }

        public ExportWorkflowStateReportEntryBuilder approvedVersion(String approvedVersion) {
            this.approvedVersion = approvedVersion;
            return this;
        }

        public ExportWorkflowStateReportEntryBuilder approvedVersionLink(String approvedVersionLink) {
            this.approvedVersionLink = approvedVersionLink;
            return this;
        }

        /**
         * Stores the reference only; the built entry and this builder then point at the same list.
         */
        public ExportWorkflowStateReportEntryBuilder approvedVersionApprovers(List<String> approvedVersionApprovers) {
            this.approvedVersionApprovers = approvedVersionApprovers;
            return this;
        }

        public ExportWorkflowStateReportEntryBuilder approvedVersionDate(String approvedVersionDate) {
            this.approvedVersionDate = approvedVersionDate;
            return this;
        }

        public ExportWorkflowStateReportEntryBuilder changed(String changed) {
            this.changed = changed;
            return this;
        }

        public ExportWorkflowStateReportEntryBuilder changedBy(String changedBy) {
            this.changedBy = changedBy;
            return this;
        }

        public ExportWorkflowStateReportEntryBuilder changedByComment(String changedByComment) {
            this.changedByComment = changedByComment;
            return this;
        }

        public ExportWorkflowStateReportEntryBuilder created(String created) {
            this.created = created;
            return this;
        }

        public ExportWorkflowStateReportEntryBuilder createdBy(String createdBy) {
            this.createdBy = createdBy;
            return this;
        }

        public ExportWorkflowStateReportEntryBuilder dueDate(String dueDate) {
            this.dueDate = dueDate;
            return this;
        }

        public ExportWorkflowStateReportEntryBuilder readConfirmation(String readConfirmation) {
            this.readConfirmation = readConfirmation;
            return this;
        }

        public ExportWorkflowStateReportEntryBuilder state(String state) {
            this.state = state;
            return this;
        }

        public ExportWorkflowStateReportEntryBuilder space(String space) {
            this.space = space;
            return this;
        }

        public ExportWorkflowStateReportEntryBuilder spaceLink(String spaceLink) {
            this.spaceLink = spaceLink;
            return this;
        }

        public ExportWorkflowStateReportEntryBuilder updated(String updated) {
            this.updated = updated;
            return this;
        }

        public ExportWorkflowStateReportEntryBuilder updatedBy(String updatedBy) {
            this.updatedBy = updatedBy;
            return this;
        }

        public ExportWorkflowStateReportEntryBuilder workflow(String workflow) {
            this.workflow = workflow;
            return this;
        }

        /**
         * May be called repeatedly; each call creates a new entry from the builder's current
         * values, and all entries built from one builder share the same approver list.
         */
        public ExportWorkflowStateReportEntry build() {
            return new ExportWorkflowStateReportEntry(title, pageLink, approvedVersion, approvedVersionLink, approvedVersionApprovers, approvedVersionDate, changed, changedBy, changedByComment, created, createdBy, dueDate, readConfirmation, state, space, spaceLink, updated, updatedBy, workflow);
        }

        /**
         * Describes the builder's pending values, not a built entry, since the entry defines no
         * toString of its own; the approver list prints through its own toString, and unset values
         * appear as "null".
         */
        public String toString() {
            return "ExportWorkflowStateReportEntry.ExportWorkflowStateReportEntryBuilder(title=" + this.title + ", pageLink=" + this.pageLink + ", approvedVersion=" + this.approvedVersion + ", approvedVersionLink=" + this.approvedVersionLink + ", approvedVersionApprovers=" + this.approvedVersionApprovers + ", approvedVersionDate=" + this.approvedVersionDate + ", changed=" + this.changed + ", changedBy=" + this.changedBy + ", changedByComment=" + this.changedByComment + ", created=" + this.created + ", createdBy=" + this.createdBy + ", dueDate=" + this.dueDate + ", readConfirmation=" + this.readConfirmation + ", state=" + this.state + ", space=" + this.space + ", spaceLink=" + this.spaceLink + ", updated=" + this.updated + ", updatedBy=" + this.updatedBy + ", workflow=" + this.workflow + ")";
        }
    }
}
