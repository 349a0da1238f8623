// Stand-in for the host type com.atlassian.event.api.EventListener: marks a one-parameter method that receives events
// of its parameter type from the EventPublisher.
package com.atlassian.event.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventListener {
}
