/*
 * Request body naming an approval and the assignees to add to or remove from it, plus an optional
 * note. It extends ContentWorkflowParameterOperation and adds only these fields; JAXB reads it
 * under the root element approvalAssignmentRequest.
 */
package com.brineren.confluence.workflow.rest.model;

import com.brineren.workflow.model.Assignee;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Wrapper entity with all the info to make an approval assign/unassign operations
 */
@XmlRootElement(name = "approvalAssignmentRequest")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(description = "Wrapper entity with all the info to make an approval assign/unassign operations")

public class ContentWorkflowApprovalAssignmentOperation extends ContentWorkflowParameterOperation {

    @ApiModelProperty(value = "name of the approval (required)", dataType = "string",
            example = "Review")
    public String name;

    @ApiModelProperty(value = "approval assignment note (optional)", dataType = "string",
            example = "I assign the approval to you")
    public String comment;

    /**
     * Starts empty, so a no-argument instance holds a list rather than null until a caller sets
     * one.
     */
    @ApiModelProperty(value = "list of assignees to be assigned/unnassigned to the approval (required)")
    public List<Assignee> assignees = new ArrayList<>();

    public ContentWorkflowApprovalAssignmentOperation() {
    }

    /**
     * Stores the given list itself, not a copy, so later changes by the caller show here. A null
     * argument replaces the empty default with null.
     */
    public ContentWorkflowApprovalAssignmentOperation(String name, String comment, List<Assignee> assignees) {
        this.name = name;
        this.comment = comment;
        this.assignees = assignees;
    }
}
