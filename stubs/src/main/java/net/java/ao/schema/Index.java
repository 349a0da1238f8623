// Stand-in for net.java.ao.schema.Index (newer ActiveObjects; 0.8.2 lacks it): an index over the columns of the named methods.
package net.java.ao.schema;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Index {
    String name();

    String[] methodNames();
}
