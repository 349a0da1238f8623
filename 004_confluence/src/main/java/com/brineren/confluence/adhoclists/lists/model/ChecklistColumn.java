/*
 * A runtime-retained annotation on Column subclasses that Column reads by reflection. readOnly
 * forces a column to be read-only, and a non-empty headerHintKey becomes the header description
 * key. The other members are required message keys and a column group.
 */
package com.brineren.confluence.adhoclists.lists.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ChecklistColumn {
    boolean readOnly() default false;
    String typeNameKey();
    String typeHintKey();
    String headerHintKey() default "";
    ChecklistColumnGroup columnGroup();
}
