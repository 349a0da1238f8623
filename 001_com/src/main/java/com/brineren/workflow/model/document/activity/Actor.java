/*
 * Identifies a user who performed an action or took part in a detail record, exposing id, display
 * name, short name and profile picture path as JSON in that order.
 */
package com.brineren.workflow.model.document.activity;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonPropertyOrder({ "id", "displayName", "name", "profilePicPath" })
@ApiModel(description = "This is the specification of the user involved in the action.")
public interface Actor {
    // Query filters select actors and participants by these same id strings, so filter values must
    // match this form.
    @ApiModelProperty(value = "The user id", example = "8aa7c63adfie24017bc8fdba710000")
    String getId();

    @ApiModelProperty(value = "The user's full name", example = "John Snow")
    String getDisplayName();

    @ApiModelProperty(value = "The user's name", example = "John")
    String getName();

    @ApiModelProperty(value = "The path of the profile picture", example = "/confluence/images/icons/profilepics/default.svg")
    String getProfilePicPath();
}
