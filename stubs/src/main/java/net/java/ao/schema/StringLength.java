// Stand-in for net.java.ao.schema.StringLength (newer ActiveObjects; 0.8.2 lacks it): the length of a string column.
// The host's 0.8.2 schema ignores it (HSQLDB columns are created as 0.8.2 maps them).
package net.java.ao.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface StringLength {
    int UNLIMITED = -1;

    int value();
}
