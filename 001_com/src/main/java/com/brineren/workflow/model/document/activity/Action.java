/*
 * Read-only view of one action recorded against a document, combining its ActionType, the Actor
 * users who performed it and any ActionDetail records; the JSON property order fixes output as
 * actionType, actors, actionDetails.
 */
package com.brineren.workflow.model.document.activity;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@JsonPropertyOrder({ "actionType", "actors", "actionDetails" })
@ApiModel(description = "The Action that was performed on the document")
public interface Action {

    @ApiModelProperty("The type of the action")
    ActionType getActionType();

    @ApiModelProperty("The list of users that have performed the action, represented by Actors")
    List<Actor> getActors();

    @ApiModelProperty("The extra information and details for the action")
    List<ActionDetail> getActionDetails();
}
