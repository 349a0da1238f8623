package com.brineren.confluence.documentActivity.upgrade.resources.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * This class represents a POJO for space upgrade revert request object.
 */
@ApiModel(description = "This is the specification of space upgrade revert request.")
@Data
public class RestSpaceRevertUpgradeRequest {

    @ApiModelProperty(value = "space key", dataType = "String", example = "DEMO", required = true)
    private String spaceKey;
}
