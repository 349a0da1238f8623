/*
 * Response with root element "markup" wrapping a REST Workflow. The expand string given to the
 * constructor goes to the inherited setExpand, and neither constructor fills workflow.
 */
package com.brineren.confluence.workflow.rest.model;

import com.brineren.confluence.workflow.rest.expander.AbstractExpanderResponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "markup")
@XmlAccessorType(XmlAccessType.FIELD)
public class WorkflowMarkupResponse extends AbstractExpanderResponse {

    public Workflow workflow;

    public WorkflowMarkupResponse() {}

    public WorkflowMarkupResponse(String expanders) {
        setExpand(expanders);
    }

}
