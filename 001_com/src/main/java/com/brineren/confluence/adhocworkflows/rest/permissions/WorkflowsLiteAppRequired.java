package com.brineren.confluence.adhocworkflows.rest.permissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a REST method whose command is checked before it runs: the method (or every method of the class) is served by the Workflows Lite app.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface WorkflowsLiteAppRequired
{
}
