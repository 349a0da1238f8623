// Stand-in for the vendor type org.randombits.confluence.supplier.LocalSupplierBundle: offers a
// plug-in's supplier to the other plug-ins through intercom.
package org.randombits.confluence.supplier;

import org.randombits.confluence.intercom.ConnectionBundle;

public class LocalSupplierBundle implements ConnectionBundle {
    private final Supplier supplier;

    public LocalSupplierBundle(Supplier supplier) {
        this.supplier = supplier;
    }

    public Supplier getSupplier() {
        return supplier;
    }
}
