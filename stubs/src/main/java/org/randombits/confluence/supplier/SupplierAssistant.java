// Stand-in for the vendor type org.randombits.confluence.supplier.SupplierAssistant (RandomBits
// supplier): finds a value "prefix:key > key ..." of an object by asking the registered suppliers;
// each step is applied to the value of the step before.
package org.randombits.confluence.supplier;

import org.randombits.confluence.intercom.ConnectionBundle;
import org.randombits.confluence.intercom.IntercomStartup;

public class SupplierAssistant {
    private static final SupplierAssistant INSTANCE = new SupplierAssistant();

    public static SupplierAssistant getInstance() {
        return INSTANCE;
    }

    public Object findValue(Object context, String reference, boolean render) throws SupplierException {
        Object value = context;
        for (String step : reference.split(">")) {
            if (value == null) {
                return null;
            }
            String trimmed = step.trim();
            int colon = trimmed.indexOf(':');
            String prefix = colon < 0 ? null : trimmed.substring(0, colon).trim();
            String key = colon < 0 ? trimmed : trimmed.substring(colon + 1).trim();
            value = supply(value, prefix, key);
        }
        return value;
    }

    private Object supply(Object context, String prefix, String key) throws SupplierException {
        for (ConnectionBundle bundle : IntercomStartup.getBundles()) {
            if (bundle instanceof LocalSupplierBundle) {
                for (Supplier supplier : ((LocalSupplierBundle) bundle).getSuppliers()) {
                    if (supplier.supportsPrefix(prefix) && supplier.supportsContext(context)) {
                        return supplier.getValue(context, key);
                    }
                }
            }
        }
        return null;
    }
}
