// Stand-in for the vendor type com.servicerocket.confluence.randombits.supplier.core.annotate.AnnotatedSupplier
// (Reporting app): base of suppliers described by annotations; the Reporting app reads them.
package com.servicerocket.confluence.randombits.supplier.core.annotate;

public abstract class AnnotatedSupplier {
}
