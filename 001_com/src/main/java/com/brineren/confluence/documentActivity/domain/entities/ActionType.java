/*
 * Describes what kind of action took place as a broad category plus a finer subtype, each an enum
 * carrying a string value. JAXB converts both fields through their own adapters. Each enum's
 * fromString maps a value string back to its constant and returns null for anything unknown.
 * Nothing here checks that a subtype belongs to the chosen type.
 */
package com.brineren.confluence.documentActivity.domain.entities;

import com.brineren.confluence.documentActivity.domain.entities.adapter.ActionSubtypeAdapter;
import com.brineren.confluence.documentActivity.domain.entities.adapter.ActionTypeAdapter;
import com.fasterxml.jackson.annotation.JsonValue;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ActionType {

    @XmlJavaTypeAdapter(ActionTypeAdapter.class)
    private Type type;

    @XmlJavaTypeAdapter(ActionSubtypeAdapter.class)
    private Subtype subtype;

    public enum Type {
        PAGE("page"),
        COMMENT("comment"),
        APPROVAL("approval"),
        STATE("state"),
        /**
         * The value string is "readack", not derived from the constant name.
         */
        READ_CONFIRMATION("readack"),
        TASK("task");

        private final String value;

        @Override
        public String toString() {
            return value;
        }

        /**
         * Matches the value string exactly and case-sensitively: "readack" gives
         * READ_CONFIRMATION, while "READ_CONFIRMATION" or null gives null.
         */
        public static Type fromString(String value) {
            for (Type event : Type.values()) {
                if (event.toString().equals(value)) {
                    return event;
                }
            }
            return null;
        }

        private Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    @XmlAccessorType(XmlAccessType.PROPERTY)
    public enum Subtype {
        PAGE_CREATED("pageCreated"),

        PAGE_UPDATED("pageUpdated"),
        /**
         * State subtypes drop the prefix in their value strings, so STATE_OVERRIDE is "override".
         * STATE_CLOSED is the exception and keeps "stateClosed".
         */
        STATE_OVERRIDE("override"),
        STATE_INIT("init"),
        STATE_TRANSITION("transition"),
        STATE_EXPIRED("expired"),
        STATE_EXPIRY_UPDATE("expiryUpdate"),
        STATE_EXPIRY_REMOVED("expiryRemoved"),
        STATE_CLOSED("stateClosed"),

        READACK_COMPLETED("readackCompleted"),

        APPROVAL_UNASSIGNED("approvalUnassigned"),
        APPROVAL_ASSIGNED("approvalAssigned"),
        APPROVAL_REJECTED("approvalRejected"),
        APPROVAL_APPROVED("approvalApproved"),
        APPROVAL_FULLY_APPROVED("approvalFullyApproved"),
        APPROVAL_FULLY_REJECTED("approvalFullyRejected"),

        TASK_UNASSIGNMENT("taskUnassignment"),
        TASK_ASSIGNMENT("taskAssignment"),
        TASK_CREATION("taskCreation"),
        TASK_UPDATE("taskUpdate"),
        TASK_DELETION("taskDeletion"),
        TASK_COMPLETION("taskCompletion"),
        TASK_DUE_DATE("taskDueDate"),
        /**
         * The value string "taskDueDateRemoved" says Removed where the constant name says DELETED.
         */
        TASK_DUE_DATE_DELETED("taskDueDateRemoved"),
        TASK_DUE_DATE_EXPIRED("taskDueDateExpired");


        /**
         * Jackson writes a Subtype as this string, such as "approvalApproved", instead of the
         * constant name.
         */
        @JsonValue
        @XmlValue
        private final String value;

        @Override
        public String toString() {
            return value;
        }

        /**
         * Scans the constants one by one and returns null for unknown or null input, unlike
         * valueOf, which throws.
         */
        public static Subtype fromString(String value) {
            for (Subtype event : Subtype.values()) {
                if (event.toString().equals(value)) {
                    return event;
                }
            }
            return null;
        }

        private Subtype(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
