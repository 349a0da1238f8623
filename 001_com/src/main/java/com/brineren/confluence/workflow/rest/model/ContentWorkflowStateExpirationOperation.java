/*
 * Request body holding only the new expiry for a state, in epoch milliseconds, bound through JAXB
 * field access.
 */
package com.brineren.confluence.workflow.rest.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Wrapper entity with all the info to make state expiry date change operation
 */
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(description = "Wrapper entity with all the info to make state expiry date change operation")
public class ContentWorkflowStateExpirationOperation {

    /**
     * Boxed Long so that null can be sent; per its description, null clears the current
     * expiration.
     */
    @ApiModelProperty(value = "Expiration date for the state in epoch millis (set it null to remove the current expiration time, if any)", example = "1506004498284", dataType = "number")
    public Long expiry;

}
