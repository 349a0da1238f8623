/*
 * Converts a domain approval into a REST and XML model holding its name, an optional weight, the
 * label name, credentials text, default approvers and a list of typed conditions. The constructor
 * walks the domain conditions once. Each condition writes its parameters into a throwaway macro,
 * and the parsed result either records directly assigned users or groups or becomes a Condition
 * through Condition.build. Those assignments and the domain minimum approver count then feed
 * makeApprovers, which builds the nested Approvers value.
 */
package com.brineren.confluence.workflow.rest.model;

import com.brineren.confluence.workflowcontainer.model.SerializableMacro;
import com.brineren.workflow.model.SignatureType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;

/**
 * Fields are bound directly, so any public field left null is omitted from the XML output.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(description = "State Approvals")
public class Approval {

    @ApiModelProperty(value = "Approval Name", dataType = "string", example = "Review")
    public String name;

    /**
     * Left null when the domain weight equals the domain default, so only a non-default weight
     * reaches the output.
     */
    @ApiModelProperty(value = "Numeric value that sets in which order the approvals appear in the state (lightest weight first)", dataType = "number", example = "10")
    public Integer weight;

    @ApiModelProperty(value = "Labels that must be present in the page/blog post to make the approval appear", dataType = "string", example = "label_1")
    public String label;

    @ApiModelProperty(value = "Credentials required to approve/reject the approval (if none required, not shown). \"password\" or \"userid+password\".", dataType = "string", example = "password")
    public String credentials;

    @ApiModelProperty(value = "List of automatically assigned approval reviewers when the state is initialized.")
    public Approvers approvers;

    /**
     * Each subclass is written under its own element name inside a "conditions" wrapper, so one
     * list can carry mixed condition types and each can be read back into the right class.
     */
    @ApiModelProperty(value = "Approval conditions list.")
    @XmlElementWrapper(name = "conditions")
    @XmlElements({
            @XmlElement(type = Condition.PermissionCondition.class, name = "permission"),
            @XmlElement(type = Condition.MetadataCondition.class, name = "metadata"),
            @XmlElement(type = Condition.StateCondition.class, name = "state"),
            @XmlElement(type = Condition.SpaceCondition.class, name = "space"),
            @XmlElement(type = Condition.PageCondition.class, name = "page"),
            @XmlElement(type = Condition.UserCondition.class, name = "user"),
            @XmlElement(type = Condition.GroupCondition.class, name = "group"),
            @XmlElement(type = Condition.AllowedAssignerUserCondition.class, name = "allowedassignusers"),
            @XmlElement(type = Condition.AllowedAssignerGroupCondition.class, name = "allowedassigngroups"),
            @XmlElement(type = Condition.ExcludeCondition.class, name = "exclude"),
            @XmlElement(type = Condition.HasApprovalCondition.class, name = "hasapproval"),
            @XmlElement(type = Condition.HasLabelCondition.class, name = "haslabel")
    })
    public List<Condition> conditions;

    /**
     * No-argument constructor for XML and JSON binding; every field stays null.
     */
    public Approval() {
    }

    public Approval(com.brineren.confluence.workflow.model.Approval ap) {
        this.name = ap.getName();
        if (ap.getWeight() != com.brineren.confluence.workflow.model.Approval.DEFAULT_WEIGHT) {
            this.weight = ap.getWeight();
        }
        // A missing label leaves the field null instead of failing.
        if (ap.getLabel() != null) {
            this.label = ap.getLabel().getName();
        }
        // Any other signature type, including none, leaves credentials null, which is the "not
        // shown" case described for this field.
        if (ap.getCredentials() == SignatureType.PASSWORD) {
            this.credentials = "password";
        } else if (ap.getCredentials() == SignatureType.USERID_AND_PASSWORD) {
            this.credentials = "userid+password";
        }
        // Created before the loop so converted conditions can be appended; it is set back to null
        // below if nothing was added.
        this.conditions = new ArrayList<Condition>();
        // These hold the value of a user or group condition flagged "all". If several such
        // conditions appear, the last one wins because each assignment overwrites the previous
        // one.
        String assignedUsers = null;
        String assignedGroups = null;
        for (com.brineren.confluence.workflow.model.Condition condition : ap.getConditions()) {
            // A fresh macro is made for each condition, so every iteration parses its own
            // parameter set instead of sharing one across iterations.
            SerializableMacro dummyMacro = new SerializableMacro("dummy");
            condition.addMacroParameters(dummyMacro);
            SerializableMacro.ParsedParameters params = dummyMacro.getParameters();
            // A user or group condition with the all flag becomes a direct assignment, not an
            // entry in conditions. The same key without the flag falls through to Condition.build
            // as an ordinary user or group condition.
            if (params.has("user") && params.all) {
                assignedUsers = params.value;
            } else if (params.has("group") && params.all) {
                assignedGroups = params.value;
            } else {
                // build returns null for parameters it does not recognise, and those are dropped.
                Condition newCondition = Condition.build(params);
                if (newCondition != null) {
                    this.conditions.add(newCondition);
                }
            }
        }
        // Runs after the loop because the assigned users and groups are only known once every
        // condition has been seen.
        this.approvers = makeApprovers(ap, assignedUsers, assignedGroups);
        // A null list makes JAXB leave out the conditions wrapper element, whereas an empty list
        // would write an empty one.
        if (this.conditions.size() == 0) {
            this.conditions = null;
        }
    }

    /**
     * Derives the minimum text from the domain minimum and the assignments found. Examples: "3"
     * gives "3+" whatever is assigned; "1" or "0" with no users or groups gives "*"; "1" with
     * assigned users gives "all".
     */
    private Approvers makeApprovers(com.brineren.confluence.workflow.model.Approval ap, String assignedUsers, String assignedGroups) {
        String type;
        int minimumApprovers;
        try {
            // A null, blank or non-numeric value makes parseInt throw NumberFormatException and
            // counts as zero, so the result is "*" or "all".
            minimumApprovers = Integer.parseInt(ap.getMinRequiredApprovers());
        } catch (NumberFormatException e) {
            minimumApprovers = 0;
        }
        if (minimumApprovers > 1) {
            type = minimumApprovers + "+";
        } else if (assignedUsers == null && assignedGroups == null) {
            type = "*";
        } else {
            type = "all";
        }
        return new Approvers(assignedUsers, assignedGroups, type);
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @ApiModel(description = "Information about the default approvers of the approval")
    public static class Approvers {
        @ApiModelProperty(value = "Comma separated list of directly assigned approvers", dataType = "string", example = "user1,user2,user3")
        public String users;

        @ApiModelProperty(value = "Comma separated list of directly assigned approver groups", dataType = "string", example = "confluence-users,confluence-administrators")
        public String groups;

        @ApiModelProperty(value = "<p>Minimum required amount of approvers to approve/reject the approval. Possible values:</p>" +
                "<ul>" +
                "<li>If no minimum value is set or minimum is 0 or 1 then it will be \"*\".</li>" +
                "<li>If it is directly assigned using \"&\" before \"user\" and \"group\" its value would be \"all\".</li>" +
                "<li>If there are no directly assigned users or groups and minimum is higher than 1 then its value will be shown like \"{minimum}+\"</li>" +
                "</ul>", dataType = "string", example = "*")
        public String minimum;

        public Approvers() {
        }

        /**
         * Stores the three strings as given; any of them may be null.
         */
        public Approvers(String users, String groups, String minimum) {
            this.users = users;
            this.groups = groups;
            this.minimum = minimum;
        }
    }
}
