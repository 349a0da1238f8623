// Stand-in for the host type com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport: marks a host
// service the plug-in takes from the host context (the host autowires it from the parent context).
package com.atlassian.plugin.spring.scanner.annotation.imports;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface ComponentImport {
    String value() default "";
}
