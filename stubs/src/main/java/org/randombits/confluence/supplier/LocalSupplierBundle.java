// Stand-in for the vendor type org.randombits.confluence.supplier.LocalSupplierBundle: offers a
// plug-in's supplier to the other plug-ins through intercom.
package org.randombits.confluence.supplier;

import org.randombits.confluence.intercom.ConnectionBundle;

public class LocalSupplierBundle implements ConnectionBundle {
    private final Supplier[] suppliers;

    public LocalSupplierBundle(Supplier supplier) {
        this.suppliers = new Supplier[] {supplier};
    }

    public LocalSupplierBundle(Supplier[] suppliers) {
        this.suppliers = suppliers.clone();
    }

    public Supplier getSupplier() {
        return suppliers[0];
    }

    public Supplier[] getSuppliers() {
        return suppliers.clone();
    }
}
