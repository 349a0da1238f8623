// Stand-in for the vendor annotation org.randombits.facade.Facadable (RandomBits support library):
// marks types and members that may be passed between plug-ins through facades.
package org.randombits.facade;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.PARAMETER})
public @interface Facadable {
}
