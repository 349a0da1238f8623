// Stand-in for the vendor type org.randombits.confluence.supplier.SupplierException (RandomBits
// supplier): a value could not be supplied.
package org.randombits.confluence.supplier;

public class SupplierException extends Exception {
}
