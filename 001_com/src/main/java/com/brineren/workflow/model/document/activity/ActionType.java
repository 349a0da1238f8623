/*
 * Classifies an action by a broad type and a narrower subtype, both plain strings, serialized in
 * that order.
 */
package com.brineren.workflow.model.document.activity;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonPropertyOrder({"type", "subtype"})
@ApiModel(description = "Type of action performed")
public interface ActionType {

    @ApiModelProperty(value = "Type of the action. It could be one of the following: approval, state, readack, task", example = "task")
    String getType();

    // The valid subtypes depend on getType, but nothing in this interface ties the two together,
    // so a pairing such as type state with subtype taskCompletion is still representable.
    @ApiModelProperty(
        value = "Subtype of the action, it is related to the type of the action. "
        + "it could be one of the following: override, init, transition, expired, expiryUpdate, expiryRemoved, \n"
        + " readackCompleted, approvalUnassigned, approvalAssigned, approvalRejected, approvalApproved,\n"
        + " taskUnassignment, taskAssignment, taskCreation, taskUpdate, taskDeletion, taskCompletion, taskDueDate,\n"
        + " taskDueDateRemoved, taskDueDateExpired",
        example = "taskCompletion")
    String getSubtype();
}
