/*
 * Holds one detail of a document activity action: a text value, its detail type, an optional key
 * and an optional list of participating actors. The constructors build on each other, adding the
 * key and then a single participant wrapped in a list. Lombok adds the all-args form that takes a
 * whole participant list. The nested Type enum maps each detail kind to a string value and marks
 * which kinds carry participants.
 */
package com.brineren.confluence.documentActivity.domain.entities;

import com.brineren.confluence.documentActivity.domain.entities.adapter.ActionDetailTypeAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@XmlAccessorType(XmlAccessType.PROPERTY)
@NoArgsConstructor
@AllArgsConstructor
public class ActionDetail {
    private String value;

    /**
     * JAXB converts the type through ActionDetailTypeAdapter rather than the default enum mapping.
     */
    @XmlJavaTypeAdapter(ActionDetailTypeAdapter.class)
    private ActionDetailType type;

    private String key;

    /**
     * Null when no participant was given. The Lombok setter and the all-args constructor store a
     * caller's list as is, while setParticipant builds a new one.
     */
    private List<Actor> participants;

    public ActionDetail(String value, ActionDetailType type) {
        this (value, type, null);
    }

    public ActionDetail(String value, ActionDetailType type, String key) {
        this.value = value;
        this.type = type;
        this.key = key;
    }

    public ActionDetail(String value, ActionDetailType type, String key, Actor participant) {
        // Sets value, type and key first, then wraps the single participant through
        // setParticipant.
        this (value, type, key);
        setParticipant(participant);
    }

    /**
     * Delegates to ActionDetailType, not to the nested Type enum below, which keeps its own list
     * of participant kinds.
     */
    public static boolean isParticipantType(ActionDetailType type) {
        return ActionDetailType.isParticipantType(type);
    }

    /**
     * Replaces any existing participants rather than appending: a non-null actor becomes the only
     * entry of a fresh list, and null clears the field.
     */
    public void setParticipant(Actor participant) {
        if (participant != null) {
            this.participants = new ArrayList<>();
            this.participants.add(participant);
        } else {
            this.participants = null;
        }
    }

    public enum Type {
        STATE_NAME("stateName"),
        STATE_ID("stateId"),
        STATE_COMMENT("stateComment"),
        /**
         * Some value strings differ from the constant name: NEW_EXPIRY_DATE is "expiryDate",
         * IS_PUBLISHED is "final" and STATE_SOURCE is "sourceStateName".
         */
        NEW_EXPIRY_DATE("expiryDate"),
        IS_PUBLISHED("final"),
        STATE_SOURCE("sourceStateName"),

        APPROVAL_ID("approvalId"),
        APPROVAL_NAME("approvalName"),
        APPROVAL_COMMENT("approvalComment"),
        APPROVAL_ROLE("approvalRole"),
        APPROVAL_USER_UNASSIGNED("approvalUserUnassigned"),
        APPROVAL_USER_ASSIGNED("approvalUserAssigned"),
        APPROVAL_SIGNATURE_MODE("approvalSignatureMode"),
        APPROVAL_SIGNATURE_TYPE("approvalSignatureType"),

        TASK_NAME("taskName"),
        TASK_COMMENT("taskComment"),
        TASK_DESCRIPTION("taskDescription"),
        TASK_USER_ASSIGNED("taskUserAssigned"),
        TASK_USER_UNASSIGNED("taskUserUnassigned"),
        TASK_DUE_DATE("taskDueDate"),

        PAGE_COMMENT("pageComment"),
        PAGE_VERSION_COMMENT("pageVersionComment");


        private final String value;
        /**
         * Lists the four assignment and unassignment kinds. Enum constants are created before this
         * static field, so they can be referenced here.
         */
        public final static List<Type> TYPES_WITH_PARTICIPANTS = Arrays.asList(
                APPROVAL_USER_ASSIGNED, APPROVAL_USER_UNASSIGNED, TASK_USER_ASSIGNED, TASK_USER_UNASSIGNED);

        /**
         * Scans every constant and compares value strings exactly. "taskName" gives TASK_NAME,
         * while "TASK_NAME", a differently cased string or null gives null.
         */
        public static Type fromString(String value) {
            for (Type event : Type.values()) {
                if (event.toString().equals(value)) {
                    return event;
                }
            }
            return null;
        }

        /**
         * Returns false for null and for every kind outside the four in TYPES_WITH_PARTICIPANTS.
         */
        public static boolean isParticipantType(Type value) {
            return TYPES_WITH_PARTICIPANTS.contains(value);
        }

        /**
         * Returns the value string rather than the constant name, which is what fromString
         * compares against.
         */
        @Override
        public String toString() {
            return value;
        }

        private Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
