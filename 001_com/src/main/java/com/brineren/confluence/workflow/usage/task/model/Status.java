/*
 * Lists the run states of a usage-report task. Each constant holds a string equal to its own name,
 * and toString, value and getValue all return that string.
 */
package com.brineren.confluence.workflow.usage.task.model;

public enum Status {

    NOT_RUN("NOT_RUN"),

    IN_PROGRESS("IN_PROGRESS"),

    SUCCESS("SUCCESS"),

    FAIL("FAIL"),

    CANCEL("CANCEL");

    private final String value;

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }

    public String value() {
        return this.value;
    }

    public String getValue() {
        return this.value;
    }

    private Status(String value) {
        this.value = value;
    }
}
