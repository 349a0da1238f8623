/*
 * Identifies the page or blogpost an activity touched by id, version id and version number,
 * together with its space key and attachments, serialized in the declared order.
 */
package com.brineren.workflow.model.document.activity;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@JsonPropertyOrder({ "targetId", "targetVersionId", "targetVersion", "spaceKey", "attachmentList" })
@ApiModel(description = "Page or blogpost subjected to an activity")
public interface Target {

    // The ids are boxed Long and may be null, while getTargetVersion returns a primitive int that
    // is always present.
    @ApiModelProperty(value = "The id of the target page or blogpost", example = "54523")
    Long getTargetId();

    @ApiModelProperty(value = "Id of the version of the target page or blogpost where the action took place", example = "54625")
    Long getTargetVersionId();

    @ApiModelProperty(value = "The version of the target page or blogpost", example = "1")
    int getTargetVersion();

    @ApiModelProperty(value = "The spacekey where the activity took place", example = "ASD")
    String getSpaceKey();

    @ApiModelProperty("The list of attachments the page or blogpost has")
    List<TargetAttachment> getAttachmentList();
}
