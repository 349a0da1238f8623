/*
 * Validates a value against a rule that takes a boolean flag, whose meaning each implementation
 * defines.
 */
package com.brineren.confluence.workflow.rules.permission;

/**
 * Page permission consistency checker
 */
public interface PermissionRule<E> {

    /**
     * Passes false as the flag.
     */
    default boolean validate(E param) {
        return validate(param,false);
    }

    boolean validate(E param, boolean checkTaskable);
}
