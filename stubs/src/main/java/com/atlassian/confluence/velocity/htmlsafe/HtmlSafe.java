// Stand-in for the host type com.atlassian.confluence.velocity.htmlsafe.HtmlSafe: marks a method whose result Velocity puts into the page without HTML-encoding it.
package com.atlassian.confluence.velocity.htmlsafe;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface HtmlSafe {

}
