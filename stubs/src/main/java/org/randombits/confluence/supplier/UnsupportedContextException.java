// Stand-in for the vendor type org.randombits.confluence.supplier.UnsupportedContextException: the
// supplier does not handle this kind of object.
package org.randombits.confluence.supplier;

public class UnsupportedContextException extends SupplierException {
}
