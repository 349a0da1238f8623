/*
 * Lists the five pre-check states, each paired with a fixed text code.
 */
package com.brineren.confluence.documentActivity.upgrade.entity.domain;

public enum PreCheckStatus {
    NOT_RUN("CHECK_NOT_RUN"),
    IN_PROGRESS("CHECK_IN_PROGRESS"),
    SUCCESS("CHECK_SUCCESS"),
    FAIL("CHECK_FAIL"),
    CANCEL("CHECK_CANCEL");

    /**
     * Printing FAIL yields CHECK_FAIL rather than its name; getValue returns the same code.
     */
    @Override
    public String toString() {
        return value;
    }

    private final String value;

    PreCheckStatus(String value){
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
