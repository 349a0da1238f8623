package com.brineren.confluence.adhocworkflows.rest.permissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a REST method whose command is checked before it runs: the user must be able to edit the page unless the space lets anyone see the workflow.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface WorkflowVisibilityPermissionsRequired
{
}
