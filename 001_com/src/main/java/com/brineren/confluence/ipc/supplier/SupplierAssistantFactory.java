package com.brineren.confluence.ipc.supplier;

import com.brineren.confluence.ipc.OptionalService;
import com.servicerocket.confluence.randombits.supplier.core.SupplierAssistant;

/**
 * Tracks the Reporting app's supplier assistant service. Loaded by name only once the supplier
 * classes are known to be present.
 */
public class SupplierAssistantFactory extends OptionalService<SupplierAssistant> {

    public SupplierAssistantFactory() {
        super(SupplierAssistant.class);
    }

    public SupplierAssistantHolder get() {
        return new SupplierAssistantHolder(getService());
    }
}
