/*
 * Lifecycle states of an attachment activity task. Each constant carries a string equal to its own
 * name, and toString returns that string.
 */
package com.brineren.confluence.cloud.migration.entity;

public enum AttachActivityTaskStatus {
    NOT_RUN("NOT_RUN"),

    IN_PROGRESS("IN_PROGRESS"),

    COMPLETED("COMPLETED"),

    FAIL("FAIL");

    private final String value;

    @Override
    public String toString() {
        return this.value;
    }

    public String getValue() {
        return value;
    }

    AttachActivityTaskStatus(String value) {
        this.value = value;
    }

}
