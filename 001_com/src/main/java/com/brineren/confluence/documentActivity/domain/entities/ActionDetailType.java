/*
 * The kinds of detail an activity can carry, each tied to the exact string stored for it.
 * fromString turns a stored string back into its constant, toString and getValue give the string,
 * and TYPES_WITH_PARTICIPANTS with isParticipantType picks out the assigned and unassigned user
 * types.
 */
package com.brineren.confluence.documentActivity.domain.entities;

import java.util.Arrays;
import java.util.List;

/**
 * The type of an action detail. Each constant carries the string that is stored and returned by
 * toString; fromString matches that string exactly.
 */
public enum ActionDetailType {
    STATE_NAME("stateName"),
    STATE_ID("stateId"),
    STATE_COMMENT("stateComment"),
    STATE_COLOUR("stateColour"),
    /**
     * Stored as "expiryDate", not with the constant's name.
     */
    NEW_EXPIRY_DATE("expiryDate"),
    /**
     * Stored as "final", so only that exact string maps back to IS_PUBLISHED.
     */
    IS_PUBLISHED("final"),
    STATE_SOURCE("sourceStateName"),
    STATE_TIME_LAPSED("stateTimeLapsed"),

    APPROVAL_ID("approvalId"),
    APPROVAL_NAME("approvalName"),
    APPROVAL_COMMENT("approvalComment"),
    APPROVAL_ROLE("approvalRole"),
    APPROVAL_USER_UNASSIGNED("approvalUserUnassigned"),
    APPROVAL_USER_ASSIGNED("approvalUserAssigned"),
    APPROVAL_SIGNATURE_MODE("approvalSignatureMode"),
    APPROVAL_SIGNATURE_TYPE("approvalSignatureType"),
    /**
     * Stored as "approvers", without the approval prefix.
     */
    APPROVAL_APPROVERS("approvers"),
    APPROVAL_REJECTORS("rejectors"),
    APPROVAL_REQUIRED_APPROVERS("requiredApprovers"),
    APPROVAL_TIME_LAPSED("timeLapsedForApprove"),
    ASSIGNEE_TIME_TO_APPROVE("assigneeTimeToApprove"),

    TASK_NAME("taskName"),
    TASK_COMMENT("taskComment"),
    TASK_DESCRIPTION("taskDescription"),
    TASK_USER_ASSIGNED("taskUserAssigned"),
    TASK_USER_UNASSIGNED("taskUserUnassigned"),
    TASK_DUE_DATE("taskDueDate"),

    PAGE_COMMENT("pageComment"),
    PAGE_VERSION_COMMENT("pageVersionComment");

    /**
     * Types whose stored value is read back as comma-separated user keys.
     */
    public static final List<ActionDetailType> TYPES_WITH_PARTICIPANTS = Arrays.asList(
            APPROVAL_USER_ASSIGNED, APPROVAL_USER_UNASSIGNED, TASK_USER_ASSIGNED, TASK_USER_UNASSIGNED);

    /**
     * The stored string; it is what fromString compares against.
     */
    private final String value;

    ActionDetailType(String value) {
        this.value = value;
    }

    /**
     * Scans every constant and compares stored strings with a case-sensitive equals; e.g. "final"
     * gives IS_PUBLISHED, while "Final", an unknown string or null gives null.
     */
    public static ActionDetailType fromString(String value) {
        for (ActionDetailType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    /**
     * True only for the four assigned and unassigned user types; null gives false.
     */
    public static boolean isParticipantType(ActionDetailType value) {
        return TYPES_WITH_PARTICIPANTS.contains(value);
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the stored string, not the constant name, so IS_PUBLISHED prints as "final" and
     * name() differs from toString().
     */
    @Override
    public String toString() {
        return value;
    }
}
