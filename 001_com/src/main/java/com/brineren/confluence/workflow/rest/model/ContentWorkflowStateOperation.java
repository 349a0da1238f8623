/*
 * Request body for moving content to a named state, adding an optional note and optional expiry to
 * the fields inherited from ContentWorkflowParameterOperation.
 */
package com.brineren.confluence.workflow.rest.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Wrapper entity with all the info to make a state change operation
 */
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(description = "Wrapper entity with all the info to make a state change operation")
public class ContentWorkflowStateOperation extends ContentWorkflowParameterOperation {

    @ApiModelProperty(value = "Name of the new state (required)")
    public String name;

    @ApiModelProperty(value = "State change note (optional)")
    public String comment;

    /**
     * Boxed Long, so null means no expiry was sent.
     */
    @ApiModelProperty(value = "Expiry date for the new state in Epoch milliseconds (optional)")
    public Long expiry;

    public ContentWorkflowStateOperation() {
    }

    /**
     * Stores all three arguments without checks; name may be null here even though it is described
     * as required.
     */
    public ContentWorkflowStateOperation(String name, String comment, Long expiry) {
        this.name = name;
        this.comment = comment;
        this.expiry = expiry;
    }

}
