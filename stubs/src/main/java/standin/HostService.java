package standin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a stand-in class as a host service. The host creates one instance in its own context (the parent of
 * every plug-in's context), under these bean names (the names the host gives the service), by constructor
 * autowiring, and every plug-in can have it injected or look it up by name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HostService {
    String[] value();
}
