/*
 * A data holder for one report entry on a content item's workflow: its current state, approvals
 * and approvers, due date, last final version, actions, content details, read acknowledgement and
 * tasks. Lombok generates the accessors, builder and constructors, while the hand-written
 * collection getters replace Lombok's so that callers always get a live, non-null collection to
 * add to. copyComalaWorkflowsKeyProperties merges the scalar workflow fields from another entry
 * without touching the collections or nested report objects.
 */
package com.brineren.confluence.workflow.restv2.model.documentreport;

import com.brineren.confluence.dataextractor.model.UserContentPropertyModel;
import com.brineren.confluence.readack.model.ReadAckContentPropertyModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * JAXB uses field access here, so XML output reads the fields directly and skips the lazy getters
 * below: a list never requested stays null there. Jackson serializes through the getters and would
 * show it as empty.
 */
@XmlRootElement(name = "workflowsReportData")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties
@org.codehaus.jackson.annotate.JsonIgnoreProperties
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WorkflowsReportData {

    private String workflowName;
    private String currentState;
    private String currentStateColour;
    private Date currentStateStart;
    private String currentStateStartedBy;
    private String currentStateStartedByUserKey;
    private UserContentPropertyModel currentStateStartedByInfo;
    private String isFinal;
    private List<String> pendingApprovals;
    private List<String> approvedApprovals;
    private List<String> rejectedApprovals;
    private List<UserApprovalContent> approvals;
    private Set<UserContentPropertyModel> pendingApprovers;
    private Set<UserContentPropertyModel> finishedApprovers;
    private Set<UserContentPropertyModel> lastFinalVersionApprovers;
    private Date dueDate;
    private Integer lastFinalVersionId;
    private String lastFinalVersionNumber;
    private Date lastFinalVersionDate;
    private String hasWorkflow;
    private String hasApprovals;
    private String hasTasks;
    private List<ActionsReportDetail> actions;
    /**
     * Built in place so that a no-args instance never has null content details.
     */
    private ContentData contentData = new ContentData();
    private ReadAckContentPropertyModel readAck;
    private TaskReportData taskReportData;


    /**
     * copy only the simple key-value pair from the input but not the complex objects, i.e.: keeps the complex objects if exist
     * @param other source object
     */
    public void copyComalaWorkflowsKeyProperties(WorkflowsReportData other) {
        // Assigns references, not copies, so the Date values and the starter's info object end up
        // shared with the source. A null argument throws NullPointerException. Fields left alone:
        // the approval lists, approver sets, actions, contentData, readAck and taskReportData.
        this.workflowName = other.workflowName;
        this.currentState = other.currentState;
        this.currentStateColour = other.currentStateColour;
        this.currentStateStart = other.currentStateStart;
        this.currentStateStartedBy = other.currentStateStartedBy;
        this.currentStateStartedByUserKey = other.currentStateStartedByUserKey;
        this.currentStateStartedByInfo = other.currentStateStartedByInfo;
        this.isFinal = other.isFinal;
        this.dueDate = other.dueDate;
        this.lastFinalVersionId = other.lastFinalVersionId;
        this.lastFinalVersionNumber = other.lastFinalVersionNumber;
        this.lastFinalVersionDate = other.lastFinalVersionDate;
        this.hasWorkflow = other.hasWorkflow;
        this.hasApprovals = other.hasApprovals;
        this.hasTasks = other.hasTasks;
    }

    /**
     * Creates and stores an empty list on first call. A caller can then call
     * getPendingApprovals().add(x) on a fresh object, and a later call returns the same list
     * holding x.
     */
    public List<String> getPendingApprovals(){
        if(Objects.isNull(pendingApprovals)){
            setPendingApprovals(new ArrayList<>());
        }
        return pendingApprovals;
    }

    public List<String> getApprovedApprovals(){
        if(Objects.isNull(approvedApprovals)){
            setApprovedApprovals(new ArrayList<>());
        }
        return approvedApprovals;
    }

    public List<String> getRejectedApprovals(){
        if(Objects.isNull(rejectedApprovals)){
            setRejectedApprovals(new ArrayList<>());
        }
        return rejectedApprovals;
    }

    /**
     * Same lazy creation as the string lists, applied to the per-user approval entries.
     */
    public List<UserApprovalContent> getApprovals(){
        if(Objects.isNull(approvals)){
            setApprovals(new ArrayList<>());
        }
        return approvals;
    }

    /**
     * Lazily created like the approval lists, so action details can be appended without a null
     * check.
     */
    public List<ActionsReportDetail> getActions(){
        if(Objects.isNull(actions)){
            setActions(new ArrayList<>());
        }
        return actions;
    }

    /**
     * A HashSet drops duplicate approvers by UserContentPropertyModel's equals and hashCode, so
     * adding the same user twice leaves one entry.
     */
    public Set<UserContentPropertyModel> getPendingApprovers() {
        if(Objects.isNull(pendingApprovers)){
            setPendingApprovers(new HashSet<>());
        }
        return pendingApprovers;
    }

    public Set<UserContentPropertyModel> getFinishedApprovers() {
        if(Objects.isNull(finishedApprovers)){
            setFinishedApprovers(new HashSet<>());
        }
        return finishedApprovers;
    }

    /**
     * Lazy creation here also gives the builder's null default an empty set on first read.
     */
    public Set<UserContentPropertyModel> getLastFinalVersionApprovers() {
        if(Objects.isNull(lastFinalVersionApprovers)){
            setLastFinalVersionApprovers(new HashSet<>());
        }
        return lastFinalVersionApprovers;
    }
}
