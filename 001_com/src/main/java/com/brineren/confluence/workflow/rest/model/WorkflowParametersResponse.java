/*
 * REST response, rooted at element "listworkflowparams", that wraps a list of InputField workflow
 * parameters. Swagger annotations describe it for the API documentation, and the no-arg
 * constructor leaves the list null.
 */
package com.brineren.confluence.workflow.rest.model;

import com.brineren.workflow.model.InputField;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="listworkflowparams")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel
public class WorkflowParametersResponse {

    @ApiModelProperty
    public List<InputField> workflowParameters;

    public WorkflowParametersResponse() {
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show in the
     * response.
     */
    public WorkflowParametersResponse(List<InputField> workflowParameters) {
        this.workflowParameters = workflowParameters;
    }

}
