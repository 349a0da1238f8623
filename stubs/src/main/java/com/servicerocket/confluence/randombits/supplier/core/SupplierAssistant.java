// Stand-in for the vendor type com.servicerocket.confluence.randombits.supplier.core.SupplierAssistant
// (Reporting app, newer package): finds named values of objects for reports.
package com.servicerocket.confluence.randombits.supplier.core;

public interface SupplierAssistant {
    Object createContext(Object object);

    Object findValue(Object context, String reference) throws Exception;
}
