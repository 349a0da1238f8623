/*
 * Creates the MetadataManagerHolder lazily on the first request by having Spring autowire a
 * MetadataManagerFactory bean. This happens only when both the manager class and the factory class
 * load through this class's loader. Failures are logged and leave the holder null, so
 * getMetadataManager returns null and tries creation again on the next call.
 */
package com.brineren.confluence.adhoclists.metadata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

public class MetadataManagerAccessorImpl implements MetadataManagerAccessor {
    private static final Logger log = LoggerFactory.getLogger(MetadataManagerAccessorImpl.class);

    private final ApplicationContext applicationContext;
    private MetadataManagerHolder metadataManagerHolder;

    public MetadataManagerAccessorImpl(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    private void initMetadataManager() {
        try {
            Class<?> metadataManagerClass = getMetadataManagerClass();
            if (metadataManagerClass != null) {
                metadataManagerHolder = ((MetadataManagerFactory) applicationContext.getAutowireCapableBeanFactory().createBean(metadataManagerClass, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false)).get();
            }
        } catch (Exception e) {
            log.error("Could not create MetadataManagerHolder", e);
        }
    }

    private Class<?> getMetadataManagerClass() {
        try {
            // This first load only checks that the class is present; its result is discarded, and
            // a failure sends control to the catch below.
            getClass().getClassLoader().loadClass("com.servicerocket.confluence.randombits.metadata.MetadataManager");
            return getClass().getClassLoader().loadClass("com.brineren.confluence.adhoclists.metadata.MetadataManagerFactory");
        } catch (Exception e) {
            log.info("The necessary supplier class is unavailable.");
            return null;
        }
    }

    @Override
    public synchronized MetadataManagerHolder getMetadataManager() {
        if (metadataManagerHolder == null) {
            initMetadataManager();
        }
        return metadataManagerHolder;
    }
}
