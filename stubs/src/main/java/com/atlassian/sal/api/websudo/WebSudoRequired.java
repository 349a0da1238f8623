// Stand-in for the host type com.atlassian.sal.api.websudo.WebSudoRequired: the action or resource needs the
// admin to have confirmed the password recently (secure administrator session).
package com.atlassian.sal.api.websudo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface WebSudoRequired {
}
