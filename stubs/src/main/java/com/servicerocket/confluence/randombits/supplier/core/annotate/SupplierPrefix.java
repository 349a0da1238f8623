// Stand-in for the vendor annotation com.servicerocket.confluence.randombits.supplier.core.annotate.SupplierPrefix
// (Reporting app): the value prefix a supplier answers to.
package com.servicerocket.confluence.randombits.supplier.core.annotate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SupplierPrefix {
    String value();
}
