// Stand-in for the host type com.atlassian.plugin.spring.scanner.annotation.export.ModuleType: the component is a
// module descriptor factory of a custom module kind.
package com.atlassian.plugin.spring.scanner.annotation.export;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ModuleType {
    Class<?>[] value() default {};
}
