// Stand-in for the host type com.atlassian.xwork.RequireSecurityToken: marks an action method that needs the form's XSRF token.
package com.atlassian.xwork;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface RequireSecurityToken {
    boolean value();
}
