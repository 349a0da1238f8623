/*
 * Turns a textual true/false value into the inherited not flag for boolean conditions.
 */
package com.brineren.confluence.workflow.model;

/**
 * Base class for boolean conditions
 */
public abstract class BooleanCondition extends Condition {


    protected BooleanCondition(boolean not, String value) {
        super(parseCondition(not, value));
    }

    private static boolean parseCondition(boolean not, String value) {
        // Trimmed and case-insensitive: " TRUE " with not false gives a not flag of false.
        boolean flag = Boolean.TRUE.toString().equalsIgnoreCase(value.trim());
        if (not)
            return flag;
        else
            return !flag;
    }
}
