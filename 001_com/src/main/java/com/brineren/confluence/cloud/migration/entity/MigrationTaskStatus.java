/*
 * Lists the states a migration task can be in. Each state carries a string that matches its
 * constant name.
 */
package com.brineren.confluence.cloud.migration.entity;

public enum MigrationTaskStatus {
    NOT_RUN("NOT_RUN"),
    IN_PROGRESS("IN_PROGRESS"),
    COMPLETED("COMPLETED"),
    FAIL("FAIL");

    private final String value;

    /**
     * Returns the carried string, which for all four constants equals name().
     */
    @Override
    public String toString() {
        return this.value;
    }

    public String getValue() {
        return this.value;
    }

    MigrationTaskStatus(String value) {
        this.value = value;
    }
}
