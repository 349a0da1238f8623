/*
 * Defines the JSON/XML shapes of workflow conditions exchanged by the REST layer. A base class
 * holds an optional negate flag and a single string value, and each kind of condition is a static
 * subclass. Most subclasses only forward their constructor arguments into the shared value field,
 * so the subclass type alone tells those conditions apart. Three of them add extra fields: one for
 * approval currency, one for approver counting and one for metadata comparison. Every class has a
 * public no-argument constructor and public fields with field-level JAXB access, so a binder can
 * create an empty instance and fill its fields directly.
 */
package com.brineren.confluence.workflow.restv2.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonValue;

/**
 * Field-level access makes the binder read and write the public fields directly, since none of
 * these classes declare getters or setters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RestCondition {
    /**
     * Boxed so that an unset flag stays null, which is distinct from an explicit false;
     * constructors that do not take negate leave it null.
     */
    public Boolean negate;
    /**
     * Holds whatever the subclass constructor's parameter names it as, such as permissions, users,
     * page, space key, states or labels; it stays null for the flag-only subclasses built with
     * just negate.
     */
    public String  value;

    /**
     * Needed by binders, which instantiate first and then populate fields; both fields start out
     * null.
     */
    public RestCondition() {
    }

    public RestCondition(Boolean negate) {
        this.negate = negate;
    }

    public RestCondition(String value) {
        this.value = value;
    }

    /**
     * Subclasses reach this through super(negate, x); both fields are assigned without any checks,
     * so null or empty strings are stored as given.
     */
    public RestCondition(Boolean negate, String value) {
        this.negate = negate;
        this.value = value;
    }

    /**
     * Adds no state, like most subclasses below: the permissions string lands in value, and only
     * the runtime type marks it as a permission condition.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class PermissionCondition extends RestCondition {

        public PermissionCondition() {
        }

        public PermissionCondition(String permissions) {
            super(permissions);
        }

        public PermissionCondition(Boolean negate, String permissions) {
            super(negate, permissions);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class UserCondition extends RestCondition {

        public UserCondition() {
        }

        public UserCondition(String users) {
            super(users);
        }

        public UserCondition(Boolean negate, String users) {
            super(negate, users);
        }
    }

    /**
     * Takes a users string and stores it exactly as UserCondition does; the two differ only by
     * class.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ExcludeCondition extends RestCondition {

        public ExcludeCondition() {
        }

        public ExcludeCondition(String users) {
            super(users);
        }

        public ExcludeCondition(Boolean negate, String users) {
            super(negate, users);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class AllowedAssignerUserCondition extends RestCondition {

        public AllowedAssignerUserCondition() {
        }

        public AllowedAssignerUserCondition(String users) {
            super(users);
        }

        public AllowedAssignerUserCondition(Boolean negate, String users) {
            super(negate, users);
        }
    }

    /**
     * Group counterpart of AllowedAssignerUserCondition, with the groups string kept in value.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class AllowedAssignerGroupCondition extends RestCondition {

        public AllowedAssignerGroupCondition() {
        }

        public AllowedAssignerGroupCondition(String groups) {
            super(groups);
        }

        public AllowedAssignerGroupCondition(Boolean negate, String groups) {
            super(negate, groups);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class PageCondition extends RestCondition {

        public PageCondition() {
        }

        public PageCondition(String page) {
            super(page);
        }

        public PageCondition(Boolean negate, String page) {
            super(negate, page);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class SpaceCondition extends RestCondition {

        public SpaceCondition() {
        }

        public SpaceCondition(String spaceKey) {
            super(spaceKey);
        }

        public SpaceCondition(Boolean negate, String spaceKey) {
            super(negate, spaceKey);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class StateCondition extends RestCondition {

        public StateCondition() {
        }

        public StateCondition(String states) {
            super(states);
        }

        public StateCondition(Boolean negate, String states) {
            super(negate, states);
        }
    }

    /**
     * Stores a states string in value exactly as StateCondition does; nothing in this class itself
     * ties it to draft spaces.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class StateInDraftSpaceCondition extends RestCondition {

        public StateInDraftSpaceCondition() {
        }

        public StateInDraftSpaceCondition(String states) {
            super(states);
        }

        public StateInDraftSpaceCondition(Boolean negate, String states) {
            super(negate, states);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class GroupCondition extends RestCondition {

        public GroupCondition() {
        }

        public GroupCondition(String groups) {
            super(groups);
        }

        public GroupCondition(Boolean negate, String groups) {
            super(negate, groups);
        }
    }

    /**
     * Adds a current flag beside the approvals string held in value.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class HasApprovalCondition extends RestCondition {
        /**
         * Boxed like negate, so it can be absent; both non-default constructors assign it as
         * passed, null included.
         */
        public Boolean current;

        public HasApprovalCondition() {
        }

        public HasApprovalCondition(String approvals, Boolean current) {
            super(approvals);
            this.current = current;
        }

        public HasApprovalCondition(Boolean negate, String approvals, Boolean current) {
            super(negate, approvals);
            this.current = current;
        }
    }

    /**
     * Carries the approvers string in value plus the counting settings below; no constructor sets
     * those extra fields, so callers must assign them after construction.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ApproverCondition extends RestCondition {

        /**
         * Stored as a string; nothing here checks that it is numeric.
         */
        public String      minimum;
        public ApproveType approveType;
        /**
         * Free-form string, with no enum behind it unlike approveType.
         */
        public String      conditionType;

        public ApproverCondition() {
        }

        public ApproverCondition(String approvers) {
            super(approvers);
        }

        public ApproverCondition(Boolean negate, String approvers) {
            super(negate, approvers);
        }

        /**
         * Each constant is paired with a lowercase wire name; for example, ONE_OR_MANY_APPROVE is
         * written and read as one_or_many.
         */
        public enum ApproveType {
            ANY_APPROVE("any"),
            ONE_APPROVE("one"),
            ONE_OR_MANY_APPROVE("one_or_many"),
            ALL_APPROVE("all");

            private String name;

            ApproveType(String name) {
                this.name = name;
            }

            public String getName() {
                return name;
            }

            /**
             * Marked as the JSON value, so Jackson serialises a constant as its wire name
             * (ALL_APPROVE becomes "all") rather than the constant name.
             */
            @JsonValue
            @Override
            public String toString() {
                return name;
            }

            /**
             * Jackson uses this when reading JSON. It scans values() in declaration order and
             * returns the constant whose wire name equals the input exactly. Matching is
             * case-sensitive, so "ANY" or "any_approve" yields null.
             */
            @JsonCreator
            public static ApproveType parse(String type) {
                for (ApproveType approveType : values()) {
                    if (approveType.name.equals(type)) {
                        return approveType;
                    }
                }
                // Unknown text and null input both end here, because equals(null) is false for
                // every constant; callers get a null approveType instead of an exception.
                return null;
            }
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class HasLabelCondition extends RestCondition {

        public HasLabelCondition() {
        }

        public HasLabelCondition(String labels) {
            super(labels);
        }

        public HasLabelCondition(Boolean negate, String labels) {
            super(negate, labels);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ParentHasLabelCondition extends RestCondition {

        public ParentHasLabelCondition() {
        }

        public ParentHasLabelCondition(String labels) {
            super(labels);
        }

        public ParentHasLabelCondition(Boolean negate, String labels) {
            super(negate, labels);
        }
    }

    /**
     * Holds a referred value in the inherited value field alongside a comparedValue and direction
     * flags; greaterThan and lessThan are independent, so nothing here stops both being true or
     * both null.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class MetadataCondition extends RestCondition {

        public String  comparedValue;
        public Boolean greaterThan;
        public Boolean lessThan;
        public Boolean supplierReference;

        public MetadataCondition() {
        }

        public MetadataCondition(Boolean negate,
                                 String referredValue,
                                 String comparedValue,
                                 Boolean greaterThan,
                                 Boolean lessThan,
                                 Boolean supplierReference) {
            // The referredValue argument becomes the inherited value field; unlike most siblings
            // there is no constructor that takes just a string.
            super(negate, referredValue);
            this.comparedValue = comparedValue;
            this.greaterThan = greaterThan;
            this.lessThan = lessThan;
            this.supplierReference = supplierReference;
        }
    }

    /**
     * Flag-only condition: its constructors never set value, so it stays null.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class HasViewWorkflowPermissionCondition extends RestCondition {

        public HasViewWorkflowPermissionCondition() {
        }

        public HasViewWorkflowPermissionCondition(Boolean negate) {
            super(negate);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class StateInitializedCondition extends RestCondition {

        public StateInitializedCondition() {
        }

        public StateInitializedCondition(Boolean negate) {
            super(negate);
        }
    }

    /**
     * The value names arrive as one string in value; no splitting happens here.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class IsValueAsUserSetCondition extends RestCondition {

        public IsValueAsUserSetCondition() {
        }

        public IsValueAsUserSetCondition(String valueNames) {
            super(valueNames);
        }

        public IsValueAsUserSetCondition(Boolean negate, String valueNames) {
            super(negate, valueNames);
        }
    }

    /**
     * The title string is stored in value unchanged.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class TitleCondition extends RestCondition {
        public TitleCondition() {
        }

        public TitleCondition(String title) {
            super(title);
        }

        public TitleCondition(Boolean negate, String title) {
            super(negate, title);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class IsHomePageCondition extends RestCondition {
        public IsHomePageCondition() {
        }

        public IsHomePageCondition(Boolean negate) {
            super(negate);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class IsOrphanCondition extends RestCondition {
        public IsOrphanCondition() {
        }

        public IsOrphanCondition(Boolean negate) {
            super(negate);
        }
    }


    /**
     * The parent name is stored as a plain string in value.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class IsChildOfCondition extends RestCondition {
        public IsChildOfCondition() {
        }

        public IsChildOfCondition(String parentName) {
            super(parentName);
        }

        public IsChildOfCondition(Boolean negate, String parentName) {
            super(negate, parentName);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class IsAssignmentCondition extends RestCondition {
        public IsAssignmentCondition() {
        }

        public IsAssignmentCondition(Boolean negate) {
            super(negate);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class IsMinorChangeCondition extends RestCondition {
        public IsMinorChangeCondition() {
        }

        public IsMinorChangeCondition(Boolean negate) {
            super(negate);
        }
    }

    /**
     * Like the other flag-only conditions, its one-argument constructor sets only negate and
     * leaves value null.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class HasPendingTasksCondition extends RestCondition {
        public HasPendingTasksCondition() {
        }

        public HasPendingTasksCondition(Boolean negate) {
            super(negate);
        }
    }
}
