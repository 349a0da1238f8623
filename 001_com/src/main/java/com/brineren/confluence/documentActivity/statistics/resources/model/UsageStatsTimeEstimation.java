/*
 * Maps the three lowercase estimation mode strings to constants, with Jackson writing the string
 * through @JsonValue and reading it back through parse.
 */
package com.brineren.confluence.documentActivity.statistics.resources.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum UsageStatsTimeEstimation {

    MIN("min"),
    MAX("max"),
    AVG("avg");

    @JsonValue
    private final String value;

    @Override
    public String toString() {
        return this.value;
    }

    @JsonCreator
    public static UsageStatsTimeEstimation parse(final String estimationMode) {
        // Matching ignores case, so "MAX" gives MAX. An unknown or null input returns null rather
        // than throwing.
        for (final UsageStatsTimeEstimation timeEstimation : values()) {
            if (timeEstimation.value.equalsIgnoreCase(estimationMode)) {
                return timeEstimation;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }

    UsageStatsTimeEstimation(final String value) {
        this.value = value;
    }
}
