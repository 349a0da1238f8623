/*
 * Request body for approving or rejecting a named approval. It adds an optional note and optional
 * credentials on top of the fields inherited from ContentWorkflowParameterOperation. JAXB reads it
 * under the root element approvalRequest.
 */
package com.brineren.confluence.workflow.rest.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Wrapper entity with all the info to make an approval approve/reject operations
 */
@XmlRootElement(name = "approvalRequest")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(description = "Wrapper entity with all the info to make an approval approve/reject operations")
public class ContentWorkflowApprovalOperation extends ContentWorkflowParameterOperation {
    @ApiModelProperty(value = "name of the approval (required)", dataType = "string",
            example = "Review")
    public String name;

    @ApiModelProperty(value = "approval note (optional by default, required if set in global configuration)", dataType = "string",
            example = "Document reviewed and approved")
    public String comment;

    /**
     * user and password are plain strings here; this class never checks or clears them, and their
     * descriptions say when each is needed.
     */
    @ApiModelProperty(value = "user for approval credential (only required if credentials of type 2 set in the " +
            "<a href=\"https://docs.example/doc/approvalmacro\">approval</a>)", dataType = "string")
    public String user;

    @ApiModelProperty(value = "password for approval credential (only required if credentials of type 1 or 2" +
            " set in the <a href=\"https://docs.example/doc/approvalmacro\">approval</a>)", dataType = "string")
    public String password;

    public ContentWorkflowApprovalOperation() {
    }

    /**
     * Fills all four fields directly; any of them can be null, since no argument is checked.
     */
    public ContentWorkflowApprovalOperation(String name, String comment, String user, String password) {
        this.name = name;
        this.comment = comment;
        this.user = user;
        this.password = password;
    }
}
