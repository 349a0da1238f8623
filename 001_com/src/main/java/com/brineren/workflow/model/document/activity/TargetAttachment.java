/*
 * Identifies one attachment by id and version as listed under Target.getAttachmentList; both
 * values are primitives, so neither can be null.
 */
package com.brineren.workflow.model.document.activity;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonPropertyOrder({ "targetAttachmentId", "targetAttachmentVersion" })
@ApiModel(description = "The representation of the attachments affected by a document action on a page / blogpost")
public interface TargetAttachment {

    @ApiModelProperty(value = "The id of the attachment", example = "237563")
    long getTargetAttachmentId();

    @ApiModelProperty(value = "The version of the attachment", example = "3")
    int getTargetAttachmentVersion();
}
