// Stand-in for the Reporting app's supplier assistant service (com.servicerocket.confluence.randombits.supplier.core.SupplierAssistant):
// the context is the object itself, and values are found by the suppliers registered with the RandomBits assistant.
package com.servicerocket.confluence.randombits.supplier.core;

@standin.HostService({"supplierAssistant"})
public class DefaultSupplierAssistant implements SupplierAssistant {
    @Override
    public Object createContext(Object object) {
        return object;
    }

    @Override
    public Object findValue(Object context, String reference) throws Exception {
        return org.randombits.confluence.supplier.SupplierAssistant.getInstance().findValue(context, reference, false);
    }
}
