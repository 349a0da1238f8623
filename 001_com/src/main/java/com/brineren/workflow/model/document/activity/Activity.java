/*
 * Top-level record of one document activity, tying the moment it happened to the page or blogpost
 * it touched and the Action performed; DocumentActivityResult returns lists of these.
 */
package com.brineren.workflow.model.document.activity;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonPropertyOrder({ "moment", "target", "action" })

@ApiModel(description = "This is the specification of the activity that was performed on the document.")
public interface Activity {

    // The return type is a primitive long, so a moment is always present and cannot be null.
    @ApiModelProperty(value = "The instant when the activity took place expressed in epoch millis", example = "123846")
    long getMoment();

    @ApiModelProperty("Page or blogpost subjected to an activity")
    Target getTarget();

    @ApiModelProperty("The Action that was performed on the document")
    Action getAction();
}
