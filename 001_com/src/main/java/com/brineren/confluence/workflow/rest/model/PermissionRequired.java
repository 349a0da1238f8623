/*
 * A runtime-visible annotation for methods or types that carries a list of permission strings,
 * empty when none are given.
 */
package com.brineren.confluence.workflow.rest.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface PermissionRequired {

    String [] value() default {};
}
