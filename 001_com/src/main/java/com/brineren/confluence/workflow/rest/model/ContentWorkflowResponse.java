/*
 * Response body for the content workflow endpoint, gathering the workflow name, the current and
 * last published states, and the approvals, states, actions and tasks available. It also carries
 * messages, display flags, contributors and roles. It extends AbstractExpanderResponse, and one
 * constructor forwards an expand string to it. Both lookup methods walk their list in order and
 * return the first entry whose name equals the argument, or null.
 */
package com.brineren.confluence.workflow.rest.model;

import com.brineren.confluence.adhocworkflows.rest.model.UsersQuerySearchResults;
import com.brineren.confluence.workflow.rest.expander.AbstractExpanderResponse;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response for all requests to content workflow endpoint.
 */
@XmlRootElement(name = "contentWorkflow")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(description = "Response for all requests to content workflow endpoint.")
public class ContentWorkflowResponse extends AbstractExpanderResponse {

    @ApiModelProperty(value = "Name of the current workflow", dataType = "String",
            example = "Workflow name")
    public String workflowName;

    /**
     * The explicit type makes JAXB bind the element as ContentState itself.
     */
    @XmlElement(type = ContentState.class)
    @ApiModelProperty(value = "Information of the current state")
    public ContentState state;

    @ApiModelProperty(value = "Information of the most recent published state, if any")
    public ContentState publishedState;

    @ApiModelProperty(value = "List of the available approvals in the current state")
    public List<ContentApproval> approvals;

    /**
     * Holds State entries, where ContentWorkflowInfobannerResponse holds RestState.
     */
    @ApiModelProperty(value = "List existing states in the workflow")
    public List<State> states;

    /**
     * Actions are polymorphic: the type property selects the subclass on both write and read. For
     * example, {"type":"approval"} reads as ContentAction.ApprovalAction and {"type":"parameters"}
     * as ParametersAction. The fasterxml and codehaus annotation sets repeat the same three names
     * and must be kept in step.
     */
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            property = "type")
    @JsonSubTypes(
            value = {
                    @JsonSubTypes.Type(value = ContentAction.ParametersAction.class, name = "parameters"),
                    @JsonSubTypes.Type(value = ContentAction.ChangeAction.class, name = "change"),
                    @JsonSubTypes.Type(value = ContentAction.ApprovalAction.class, name = "approval")})
    @org.codehaus.jackson.annotate.JsonTypeInfo(use = org.codehaus.jackson.annotate.JsonTypeInfo.Id.NAME,
            include = org.codehaus.jackson.annotate.JsonTypeInfo.As.PROPERTY,
            property = "type")
    @org.codehaus.jackson.annotate.JsonSubTypes(value = {
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = ContentAction.ParametersAction.class, name = "parameters"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = ContentAction.ChangeAction.class, name = "change"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = ContentAction.ApprovalAction.class, name = "approval")})
    @ApiModelProperty(value = "List of available actions in the current state")
    public List<ContentAction> actions;

    @ApiModelProperty(value = "List of tasks")
    public List<ContentTask> tasks;

    @ApiModelProperty(value = "List of messages (error messages or messages set with the message macro)")
    public List<Message> messages;

    /**
     * Primitives, so both default to false when not assigned.
     */
    @ApiModelProperty(required = true, dataType = "boolean",
            example = "true")
    public boolean displayProgressTracker;

    @ApiModelProperty(required = true, dataType = "boolean",
            example = "true")
    public boolean displaySuppressReadConfirmation;

    /**
     * Fixes the property name as contributors for JAXB and both Jackson versions.
     */
    @XmlElement(name = "contributors")
    @JsonProperty("contributors")
    @org.codehaus.jackson.annotate.JsonProperty("contributors")
    @ApiModelProperty
    public UsersQuerySearchResults contributors;

    @ApiModelProperty
    public List<String> roles;

    /**
     * No-argument constructor for deserializers; all lists stay null.
     */
    public ContentWorkflowResponse() {
    }

    /**
     * Passes the expanders string to the inherited setExpand; every other field keeps its default.
     */
    public ContentWorkflowResponse(String expanders) {
        this.setExpand(expanders);
    }

    /**
     * Linear search that returns the first approval named exactly as given, or null if approvals
     * is null or nothing matches. A null argument finds nothing, and each element needs a non-null
     * name because equals is called on it.
     */
    public ContentApproval findApproval(String name) {
        if (approvals == null) {
            return null;
        }
        for (ContentApproval approval : approvals) {
            if (approval.name.equals(name)) {
                return approval;
            }
        }
        return null;
    }

    /**
     * Same search over tasks by their name field: for tasks named A, B and A, findTask("A")
     * returns the first A.
     */
    public ContentTask findTask(String name) {
        if (tasks == null) {
            return null;
        }
        for (ContentTask task : tasks) {
            if (task.name.equals(name)) {
                return task;
            }
        }
        return null;
    }

}
