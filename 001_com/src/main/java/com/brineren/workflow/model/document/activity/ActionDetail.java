/*
 * Describes one detail record attached to an action, where the type string names what the value
 * means and participants lists the Actor users that the detail concerns.
 */
package com.brineren.workflow.model.document.activity;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@JsonPropertyOrder({"value", "type", "participants"})
@ApiModel(description = "Extra info and details for the action")
public interface ActionDetail {

    // The value is always a String whatever the detail type, so dates, ids and durations arrive as
    // text that the reader must interpret according to getType.
    @ApiModelProperty(value = "The value of the detail type", example = "123647")
    String getValue();

    // The type is a plain String rather than an enum, so the names listed in this description are
    // not enforced here and any string is accepted and serialized.
    @ApiModelProperty(
            value =
                    "The type of this detail record. It could be one of the following:"
                        + " stateName, stateId, stateComment, expiryDate,\n"
                        + " final, sourceStateName, approvalId, approvalName,"
                        + " approvalComment, approvalRole, approvalUserUnassigned,\n"
                        + " approvalUserAssigned, approvalSignatureMode,"
                        + " approvalSignatureType, taskName, taskComment, taskDescription,\n"
                        + " taskUserAssigned, taskUserUnassigned, taskDueDate,"
                        + " stateTimeLapsed, timeLapsedForApprove, approvers, requiredApprovers,"
                        + " assigneeTimeToApprove.",
            example = "assigneeTimeToApprove"
    )
    String getType();

    // Participants are separate from the action's actors, and
    // DocumentActivityQueryFilter.participants filters by their user ids.
    @ApiModelProperty(
        value = "The participant users of this detail record. Represented by Actors."
    )
    List<Actor> getParticipants();
}
