/*
 * Lazily builds a SupplierAssistantHolder, and only when an optional supplier library is on the
 * classpath. The first call to getSupplierAssistant probes for two classes with this class's
 * loader. It then asks Spring to construct the factory with constructor autowiring and keeps the
 * holder that the factory's get returns. Any failure is logged and leaves the holder null, so
 * callers must handle null.
 */
package com.brineren.confluence.ipc.supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

public class SupplierAssistantAccessorImpl implements SupplierAssistantAccessor {

    private static final Logger log = LoggerFactory.getLogger(SupplierAssistantAccessorImpl.class);
    private final ApplicationContext applicationContext;
    private SupplierAssistantHolder supplierAssistantHolder;

    public SupplierAssistantAccessorImpl(final ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Get {@link SupplierAssistantHolder} from {@link SupplierAssistantFactory}
     *
     * @return {@link SupplierAssistantHolder}
     */
    @Override
    public synchronized SupplierAssistantHolder getSupplierAssistant() {
        // Together with the synchronized modifier, this check means a holder is built at most
        // once. A failed attempt leaves null, so the next call probes again.
        if (supplierAssistantHolder == null) {
            initSupplierAssistant();
        }
        return supplierAssistantHolder;
    }

    /**
     * 1. Check if the necessary class is in the classpath
     * 2. Create a Bean using Spring, autowired by constructor
     */
    private void initSupplierAssistant() {
        try {
            final Class<?> supplierAssistantFactoryClass = getSupplierAssistantFactoryClass();
            if (supplierAssistantFactoryClass != null) {
                // The loaded class must be a SupplierAssistantFactory for the cast to succeed; any
                // exception from creation or get is logged at debug level only.
                supplierAssistantHolder = ((SupplierAssistantFactory) applicationContext.getAutowireCapableBeanFactory()
                        .createBean(supplierAssistantFactoryClass, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false))
                        .get();
            }
        } catch (Exception e) {
            log.debug("Could not create SupplierAssistantHolder", e);
        }
    }

    private Class<?> getSupplierAssistantFactoryClass() {

        try {
            // Loaded only as a presence check and the result is discarded; if it is missing,
            // loadClass throws and the method returns null.
            getClass().getClassLoader().loadClass("com.servicerocket.confluence.randombits.supplier.core" +
                                                          ".SupplierAssistant");

            return getClass().getClassLoader().loadClass("com.brineren.confluence.ipc.supplier" +
                                                                 ".SupplierAssistantFactory");
        } catch (Exception e) {
            log.info("The necessary supplier class is unavailable.");
            return null;
        }
    }

}
