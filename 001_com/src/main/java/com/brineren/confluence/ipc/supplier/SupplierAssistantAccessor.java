package com.brineren.confluence.ipc.supplier;

/**
 * Gives the supplier assistant of the Reporting app when that app is installed; null otherwise.
 */
public interface SupplierAssistantAccessor {

    SupplierAssistantHolder getSupplierAssistant();
}
