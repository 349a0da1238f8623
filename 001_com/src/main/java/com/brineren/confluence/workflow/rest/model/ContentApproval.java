/*
 * Carries one approval's settings and its approvers' decisions as a plain data object for the REST
 * layer. It is bound field by field for XML through JAXB and described for the API docs through
 * Swagger annotations. The outer class holds the approval's names, approver count, user and group
 * filters and button labels. It also keeps a list of nested Approver entries, each pairing a User
 * with approved and rejected flags and a comment. Nothing is validated here; callers fill the
 * public fields directly or through the constructors.
 */
package com.brineren.confluence.workflow.rest.model;

import com.brineren.confluence.adhocworkflows.rest.model.User;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Approval information
 */
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(description = "Approval information")
public class ContentApproval {

    /**
     * Fields are public and bound directly because of XmlAccessType.FIELD, so renaming one changes
     * the serialized element name.
     */
    @ApiModelProperty(value = "Name of the approval.", dataType = "string",
            example = "Review")
    public String name;

    @ApiModelProperty(value = "Approval name translation.", dataType = "string",
            example = "Review this page")
    public String nameTranslation;

    @ApiModelProperty(value = "Generated unique short name to be used as slug.", dataType = "string",
            example = "RW")
    public String shortName;

    /**
     * Boxed Integer, so it stays null unless set; no default value is assigned anywhere in this
     * class.
     */
    @ApiModelProperty(value = "The minimum number of users that have to approve the approval. Default = 1.", dataType = "integer",
            example = "1")
    public Integer minimumRequiredApprovers;

    /**
     * Primitive, so an unset value reads false rather than null, which fits the required = true
     * marking.
     */
    @ApiModelProperty(value = "The approval must only be approved by 1 user. Default = false.", dataType = "boolean", required = true,
            example = "false")
    public boolean isOneApproverOnly;

    @ApiModelProperty(value = "Whether the Approval Roles feature is enabled or not.", dataType = "boolean", required = true,
            example = "false")
    public boolean isRolesEnabled;

    /**
     * The three filter lists have no initializer and stay null until a caller assigns them.
     */
    @ApiModelProperty(value = "List of users which can be assigned for this approval.",
            example = "[ \"user1\", \"user2\" ]")
    public List<String> filterUsers;
    @ApiModelProperty(value = "List of users excluded from being assigned and approving this approval.",
            example = "[ \"user3\", \"user4\" ]")
    public List<String> filterExcludedUsers;
    @ApiModelProperty(value = "List of groups which can be assigned for this approval.",
            example = "[ \"confluence-users\", \"confluence-administrators\" ]")
    public List<String> filterGroups;

    /**
     * Starts as an empty mutable list so callers can add approvers without a null check.
     */
    @ApiModelProperty("Approvers info.")
    public List<Approver> approvers = new ArrayList<>();

    @ApiModelProperty(value = "Custom approve action button label.", dataType = "string",
            example = "Accept")
    public String approveLabel;

    @ApiModelProperty(value = "Custom reject action button label.", dataType = "string",
            example = "Deny")
    public String rejectLabel;

    /**
     * No-argument constructor lets serializers create the object before filling its fields.
     */
    public ContentApproval() {
    }

    /**
     * Sets only the four given fields; the rest stay null or false and approvers stays empty.
     * isRolesEnabled is unboxed into a primitive field, so the argument must be non-null or a
     * NullPointerException is thrown.
     */
    public ContentApproval(String name, String shortName, Integer minimumRequiredApprovers, Boolean isRolesEnabled) {
        this.name = name;
        this.shortName = shortName;
        this.minimumRequiredApprovers = minimumRequiredApprovers;
        this.isRolesEnabled = isRolesEnabled;
    }

    /**
     * Records one user's standing on the approval; approved and rejected are separate primitive
     * flags, both false on a new instance.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @ApiModel(description = "Approval user information")
    public static class Approver {

        @ApiModelProperty("User information")
        public User user;
        @ApiModelProperty(value = "If user approved already", dataType = "boolean",
                required = true,
                example = "true")
        public boolean approved;
        @ApiModelProperty(value = "If user rejected already", dataType = "boolean",
                required = true,
                example = "false")
        public boolean rejected;
        @ApiModelProperty(value = "Comment assigned to the approval/rejection", dataType = "String",
                example = "Approval approved, it is fine")
        public String comment;

        public Approver() {
        }

        /**
         * Stores the given values as they are, with no check on user or comment.
         */
        public Approver(User user, boolean approved, boolean rejected, String comment) {
            this.user = user;
            this.approved = approved;
            this.rejected = rejected;
            this.comment = comment;
        }
    }
}
