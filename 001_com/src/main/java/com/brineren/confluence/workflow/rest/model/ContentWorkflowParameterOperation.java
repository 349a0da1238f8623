/*
 * Holds the workflow parameters that a REST operation sets on the page before it runs. Operation
 * request types extend it to get this list.
 */
package com.brineren.confluence.workflow.rest.model;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Base of the operations that may set workflow parameters on the page before they run.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ContentWorkflowParameterOperation {

    @ApiModelProperty(value = "Workflow parameters to set before the operation (optional)")
    public List<Parameter> parameters;

    /**
     * Each entry pairs a parameter id with the text to set. The no-argument constructor lets JAXB
     * create entries when it reads a request.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Parameter {
        public String id;
        public String value;

        public Parameter() {
        }

        public Parameter(String id, String value) {
            this.id = id;
            this.value = value;
        }
    }
}
