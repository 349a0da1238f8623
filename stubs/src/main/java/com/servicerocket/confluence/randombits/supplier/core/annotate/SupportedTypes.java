// Stand-in for the vendor annotation com.servicerocket.confluence.randombits.supplier.core.annotate.SupportedTypes
// (Reporting app): the kinds of object a supplier gives values of.
package com.servicerocket.confluence.randombits.supplier.core.annotate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SupportedTypes {
    Class<?>[] value();
}
