// Stand-in for the host type com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked: marks an action method that is refused when the site is read-only.
package com.atlassian.confluence.compat.api.service.accessmode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ReadOnlyAccessBlocked {

}
