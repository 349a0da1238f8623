package com.brineren.confluence.workflow;

/**
 * Resolves a value reference (a parameter, metadata or built-in value name) to its text.
 */
public interface ValueReferenceResolver {

    String getValue(String valueReference) throws WorkflowException;
}
