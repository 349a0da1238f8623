// Stand-in for the vendor annotation com.servicerocket.confluence.randombits.supplier.core.annotate.SupplierKey
// (Reporting app): the keys a supplier method answers ("{name}" matches any key into the parameter name).
package com.servicerocket.confluence.randombits.supplier.core.annotate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SupplierKey {
    String[] value();
}
