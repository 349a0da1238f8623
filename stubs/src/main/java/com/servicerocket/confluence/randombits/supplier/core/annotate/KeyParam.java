// Stand-in for the vendor annotation com.servicerocket.confluence.randombits.supplier.core.annotate.KeyParam
// (Reporting app): the parameter that receives a matched part of the key.
package com.servicerocket.confluence.randombits.supplier.core.annotate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface KeyParam {
    String value();
}
