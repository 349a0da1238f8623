package com.brineren.confluence.workflow.rules.validation;

/**
 * A rule that a value passes or fails.
 */
public interface VerificationRule<T> {

    boolean validate(T value);
}
