package com.brineren.confluence.ipc.supplier;

import com.servicerocket.confluence.randombits.supplier.core.SupplierAssistant;

/**
 * Holds the supplier assistant found in the host; it may be null when the service went away.
 */
public class SupplierAssistantHolder {

    private final SupplierAssistant supplierAssistant;

    public SupplierAssistantHolder(SupplierAssistant supplierAssistant) {
        this.supplierAssistant = supplierAssistant;
    }

    public SupplierAssistant getSupplierAssistant() {
        return supplierAssistant;
    }
}
