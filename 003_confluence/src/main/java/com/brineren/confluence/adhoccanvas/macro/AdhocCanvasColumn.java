/*
 * Runtime-visible marker for types, whose single value is a class that can be read by reflection.
 */
package com.brineren.confluence.adhoccanvas.macro;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AdhocCanvasColumn {
    Class value();
}
