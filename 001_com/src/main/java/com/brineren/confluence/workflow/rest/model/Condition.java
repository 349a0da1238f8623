/*
 * Models workflow conditions for REST and XML output and maps parsed macro parameters onto them.
 * Condition holds a clause string, and each nested subclass adds the fields one kind of condition
 * needs. Some carry lists of states, labels, names or permissions, and others carry
 * comma-separated user or group text. The static build method checks the parameters against a
 * fixed sequence of keys. It returns the first matching subclass with an affirmative or negated
 * clause, a bare Condition for flag-like keys, or null when nothing matches. Approval uses it to
 * fill its conditions list.
 */
package com.brineren.confluence.workflow.rest.model;

import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Used directly for conditions that need only a clause, and as the base of each typed condition
 * listed as a subtype.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(description = "<p>Workflow Conditions.</p><p>Check existing conditions <a href=\"https://docs.example/doc/conditions\">here</a>.</p>",
        subTypes = {
                Condition.PermissionCondition.class,
                Condition.MetadataCondition.class,
                Condition.StateCondition.class,
                Condition.SpaceCondition.class,
                Condition.PageCondition.class,
                Condition.UserCondition.class,
                Condition.ExcludeCondition.class,
                Condition.GroupCondition.class,
                Condition.AllowedAssignerGroupCondition.class,
                Condition.AllowedAssignerUserCondition.class,
                Condition.HasApprovalCondition.class,
                Condition.HasLabelCondition.class
        })
public class Condition {

    // Carries both the relation and the negation, for example "is" or "is-not". For some keys it
    // also names the variant, as in "parent-has" or "state-in-draft-is".
    @ApiModelProperty(value = "<p>States relationship between condition type and its value.</p><p>Examples: \"is\", \"is-not\", \"has\", \"has-not\"...</p>", dataType = "String")
    public String clause;

    public Condition() {
    }

    public Condition(String clause) {
        this.clause = clause;
    }

    // Tests keys in the order written and returns on the first match, so if the parameters hold
    // more than one key the earlier branch wins. In each branch the not flag picks the negated
    // clause: "state" with not set gives a StateCondition with clause "is-not". Returns null when
    // no key matches and the parameters are not metadata, so callers must handle null.
    public static Condition build(SerializableMacro.ParsedParameters params) {
        if (params.has("user")) {
            if (params.not) {
                return new Condition.UserCondition(params.value, "is-not");
            }
            return new Condition.UserCondition(params.value, "is");
        }
        if (params.has("group")) {
            if (params.not) {
                return new Condition.GroupCondition(params.value, "is-not");
            }
            return new Condition.GroupCondition(params.value, "is");
        }
        // The allowed-assigner keys produce their own types, separate from plain user and group
        // conditions, because they name who may assign an approval rather than who may approve.
        if (params.has("allowedassignusers")) {
            if (params.not) {
                return new Condition.AllowedAssignerUserCondition(params.value, "is-not");
            }
            return new Condition.AllowedAssignerUserCondition(params.value, "is");
        }
        if (params.has("allowedassigngroups")) {
            if (params.not) {
                return new Condition.AllowedAssignerGroupCondition(params.value, "is-not");
            }
            return new Condition.AllowedAssignerGroupCondition(params.value, "is");
        }
        if (params.has("exclude")) {
            if (params.not) {
                return new Condition.ExcludeCondition(params.value, "is-not");
            }
            return new Condition.ExcludeCondition(params.value, "is");
        }
        // The current flag is always true for conditions built here; only the clause changes with
        // not.
        if (params.has("hasapproval")) {
            if (params.not) {
                return new Condition.HasApprovalCondition(params.value, "has-not", true);
            }
            return new Condition.HasApprovalCondition(params.value, "has", true);
        }
        if (params.has("haslabel")) {
            if (params.not) {
                return new Condition.HasLabelCondition(params.value, "has-not");
            }
            return new Condition.HasLabelCondition(params.value, "has");
        }
        // Reuses HasLabelCondition and marks the ancestor check only in the clause. The XML
        // element stays "haslabel", so the clause is what tells the two apart.
        if (params.has("parenthaslabel")) {
            if (params.not) {
                return new Condition.HasLabelCondition(params.value, "parent-has-not");
            }
            return new Condition.HasLabelCondition(params.value, "parent-has");
        }
        if (params.has("state")) {
            if (params.not) {
                return new Condition.StateCondition(params.value, "is-not");
            }
            return new Condition.StateCondition(params.value, "is");
        }
        // Shares StateCondition with "state" and is distinguished only by the "state-in-draft"
        // clause prefix.
        if (params.has("stateindraft")) {
            if (params.not) {
                return new Condition.StateCondition(params.value, "state-in-draft-is-not");
            }
            return new Condition.StateCondition(params.value, "state-in-draft-is");
        }
        // Flag-like keys build a bare Condition: the value is not read and only the clause is set.
        // The same holds for the assignment, home page, minor change and orphan checks below.
        if (params.has("pendingtasks")) {
            if (params.not) {
                return new Condition("has-not-tasks");
            }
            return new Condition("has-tasks");
        }
        if (params.has("isassignment")) {
            if (params.not) {
                return new Condition("is-not-assignment");
            }
            return new Condition("is-assignment");
        }
        // The child-of and title checks share PageCondition, and the clause names which test
        // applies.
        if (params.has("ischildof")) {
            if (params.not) {
                return new Condition.PageCondition(params.value, "is-not-child");
            }
            return new Condition.PageCondition(params.value, "is-child");
        }
        if (params.has("title")) {
            if (params.not) {
                return new Condition.PageCondition(params.value, "is-not-title");
            }
            return new Condition.PageCondition(params.value, "is-title");
        }
        if (params.has("ishomepage")) {
            if (params.not) {
                return new Condition("is-not-home");
            }
            return new Condition("is-home");
        }
        if (params.has("isminorchange")) {
            if (params.not) {
                return new Condition("is-not-minor");
            }
            return new Condition("is-minor");
        }
        if(params.has("isorphan")) {
            if (params.not) {
                return new Condition("is-not-orphan");
            }
            return new Condition("is-orphan");
        }
        if (params.has("spacekey")) {
            if (params.not) {
                return new Condition.SpaceCondition(params.value, "is-not");
            }
            return new Condition.SpaceCondition(params.value, "is");
        }
        // Yields a MetadataCondition with names only; value stays null, unlike the metadata branch
        // below.
        if (params.has("usersdefined")) {
            if (params.not) {
                return new Condition.MetadataCondition(params.value, "is-not-user");
            }
            return new Condition.MetadataCondition(params.value, "is-user");
        }
        // The value is lowercased before splitting on commas, so "EDIT,View" and "edit,view" give
        // the same permission list.
        if (params.has("permission")) {
            if (params.not) {
                return new Condition.PermissionCondition(params.value.toLowerCase(), "has-not");
            }
            return new Condition.PermissionCondition(params.value.toLowerCase(), "has");
        }
        // Checked after every named key, so a metadata comparison is chosen only when no other key
        // matched. greaterThan is tested before lessThan, so if both flags were set the clause is
        // a greaterthan one. Example: name "Priority", value "5", greaterThan set and not unset
        // gives clause "is-greaterthan", names ["Priority"] and value "5".
        if (params.isMetadata()) {
            if (params.not) {
                if (params.greaterThan) {
                    return new Condition.MetadataCondition(params.metadataName, "is-not-greaterthan", params.value);
                }
                if (params.lessThan) {
                    return new Condition.MetadataCondition(params.metadataName, "is-not-lessthan", params.value);
                }
                return new Condition.MetadataCondition(params.metadataName, "is-not", params.value);
            }
            if (params.greaterThan) {
                return new Condition.MetadataCondition(params.metadataName, "is-greaterthan", params.value);
            }
            if (params.lessThan) {
                return new Condition.MetadataCondition(params.metadataName, "is-lessthan", params.value);
            }
            return new Condition.MetadataCondition(params.metadataName, "is", params.value);
        }

        // Unrecognised parameters give null rather than a generic condition.
        return null;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "permission")
    @ApiModel(description = "<p>User has given permission.</p><p>Condition type: permission</p>")
    public static class PermissionCondition extends Condition {
        @ApiModelProperty(value = "List of needed permissions: edit, view or administer", example = "[ \"edit\", \"view\" ]")
        public List<String> permission;

        public PermissionCondition() {
        }

        /**
         * String.split turns "edit,view" into ["edit", "view"]. Empty items between commas are
         * kept, trailing empty ones are dropped, and spaces are not trimmed. Arrays.asList returns
         * a fixed-size list, so adding to it later throws UnsupportedOperationException.
         */
        public PermissionCondition(String permissions, String clause) {
            super(clause);
            this.permission = Arrays.asList(permissions.split(","));
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "metadata")
    @ApiModel(description = "<p>The value reference contains users.</p><p>Condition type: metadata</p>")
    public static class MetadataCondition extends Condition {
        @ApiModelProperty(value = "List of names of value references that should or should not contain users", example = "[ \"Editor in Chief\", \"Reviewer\" ]")
        public List<String> names;
        /**
         * Holds the compared value for metadata comparisons; null for the "usersdefined" form.
         */
        @ApiModelProperty(dataType = "string")
        public String value;

        public MetadataCondition() {
        }

        /**
         * Two-argument form used for the users-defined check; a name list such as
         * "Reviewer,Editor" becomes two entries.
         */
        public MetadataCondition(String valueName, String clause) {
            super(clause);
            this.names = Arrays.asList(valueName.split(","));
        }

        /**
         * Delegates the name splitting to the two-argument constructor, then records the value the
         * clause compares against.
         */
        public MetadataCondition(String valueName, String clause, String value) {
            this(valueName, clause);
            this.value = value;
        }
    }

    // Unlike most sibling subtypes, its XML type name is declared in its own namespace, as is the
    // user condition's.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "state", namespace = "urn:condition:state")
    @ApiModel(description = "<p>The state in the current page is the given | The state in the corresponding Draft space as defined through Comala Publishing.</p><p>Condition type: state | stateindraft</p>")
    public static class StateCondition extends Condition {
        @ApiModelProperty(value = "List of state names", example = "[ \"state_1\", \"state_2\" ]")
        public List<String> states;

        public StateCondition() {
        }

        /**
         * Uses the same comma split as the other list-valued conditions, so "Draft,Review" yields
         * two state names.
         */
        public StateCondition(String states, String clause) {
            super(clause);
            this.states = Arrays.asList(states.split(","));
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "space")
    @ApiModel(description = "<p>Key of the space is</p><p>Condition type: spacekey</p>")
    public static class SpaceCondition extends Condition {
        @ApiModelProperty(value = "Space key", dataType = "string", example = "SP1")
        public String spaceKey;

        public SpaceCondition() {
        }

        public SpaceCondition(String spaceKey, String clause) {
            super(clause);
            this.spaceKey = spaceKey;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "page")
    @ApiModel(description = "<p>If the page is descendant of the given page|Title of the page is</p><p>Condition type: ischildof | title</p>")
    public static class PageCondition extends Condition {
        @ApiModelProperty(value = "Page title", dataType = "string", example = "Page 1")
        public String page;

        public PageCondition() {
        }

        public PageCondition(String page, String clause) {
            super(clause);
            this.page = page;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "user", namespace = "urn:condition:user")
    @ApiModel(description = "<p>Users that can perform the action.</p><p>Condition type: user</p>")
    public static class UserCondition extends Condition {
        /**
         * Kept as the raw comma-separated text, not split, unlike the list-valued conditions.
         */
        @ApiModelProperty(value = "Comma separated list of users that can approve/reject", dataType = "string", example = "user_1,user_2,user_3")
        public String users;

        public UserCondition() {
        }

        public UserCondition(String users, String clause) {
            super(clause);
            this.users = users;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "exclude")
    @ApiModel(description = "<p>Users that are excluded from performing the action.</p><p>Condition type: exclude</p>")
    public static class ExcludeCondition extends Condition {
        /**
         * Also raw comma-separated text; no splitting is done.
         */
        @ApiModelProperty(value = "Comma separated list of excluded users", dataType = "String", example = "user_1,user_2,user_3")
        public String excludedUsers;

        public ExcludeCondition() {
        }

        public ExcludeCondition(String excludedUsers, String clause) {
            super(clause);
            this.excludedUsers = excludedUsers;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "group")
    @ApiModel(description = "<p>The groups that can perform the action.</p><p>Condition type: group</p>")
    public static class GroupCondition extends Condition {
        /**
         * Raw comma-separated text, stored as given.
         */
        @ApiModelProperty(value = "Comma separated list of groups that can approve/reject", dataType = "string", example = "group_1,group_2,group_3")
        public String groups;

        public GroupCondition() {
        }

        public GroupCondition(String groups, String clause) {
            super(clause);
            this.groups = groups;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "allowedassignusers")
    @ApiModel(description = "<p>The users that can assign an approval.</p><p>Condition type: exclude</p>")
    public static class AllowedAssignerUserCondition extends Condition {
        /**
         * Raw text like the plain user condition, but read as who may assign an approval.
         */
        @ApiModelProperty(value = "Comma separated list of users that can assign an approval", dataType = "String", example = "user_1,user_2,user_3")
        public String users;

        public AllowedAssignerUserCondition() {
        }

        public AllowedAssignerUserCondition(String users, String clause) {
            super(clause);
            this.users = users;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "allowedassigngroups")
    @ApiModel(description = "<p>The groups that can assign an approval.</p><p>Condition type: exclude</p>")
    public static class AllowedAssignerGroupCondition extends Condition {
        @ApiModelProperty(value = "Comma separated list of groups that can assign an approval", dataType = "String", example = "group_1,group_2,group_3")
        public String groups;

        public AllowedAssignerGroupCondition() {
        }

        public AllowedAssignerGroupCondition(String groups, String clause) {
            super(clause);
            this.groups = groups;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "hasapproval")
    @ApiModel(description = "<p>The page has the given approval approved</p><p>Condition type: hasapproval</p>")
    public static class HasApprovalCondition extends Condition {
        @ApiModelProperty(value = "Approval name", dataType = "string", example = "Review")
        public String approval;
        /**
         * Being primitive, it is always present in the output and defaults to false when built
         * with the no-argument constructor.
         */
        @ApiModelProperty(dataType = "boolean", required = true, example = "true")
        public boolean current;

        public HasApprovalCondition() {
        }

        /**
         * build always passes true for current, so false appears only when an instance is bound
         * from input or made with the no-argument constructor.
         */
        public HasApprovalCondition(String approval, String clause, boolean current) {
            super(clause);
            this.approval = approval;
            this.current = current;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "haslabel")
    @ApiModel(description = "<p>The page has/has not any of the given labels | The page´s ancestors has/has not any of the given labels</p><p>Condition type: haslabel | parenthaslabel</p>")
    public static class HasLabelCondition extends Condition {
        @ApiModelProperty(value = "List of labels", example = "[ \"label_1\", \"label_2\" ]")
        public List<String> labels;

        public HasLabelCondition() {
        }

        /**
         * Same split rules as PermissionCondition, so "label_1,label_2" becomes a two-entry list.
         */
        public HasLabelCondition(String labels, String clause) {
            super(clause);
            this.labels = Arrays.asList(labels.split(","));
        }
    }

}
