// Stand-in for the vendor type org.randombits.confluence.supplier.Supplier (RandomBits supplier): gives
// named values ("prefix:key") of objects such as pages, for reports.
package org.randombits.confluence.supplier;

public interface Supplier {
    boolean supportsPrefix(String prefix);

    boolean supportsContext(Object context);

    Object getValue(Object context, String key) throws UnsupportedContextException, SupplierException;
}
