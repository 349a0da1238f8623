/*
 * Lazily creates a LocalTaskServiceHolder, but only when mywork's LocalTaskService class can be
 * loaded by this class's class loader. The factory class is looked up by name and built by Spring
 * with constructor autowiring, and the holder its get() returns is kept for later calls. While the
 * classes are missing or creation fails, null is returned.
 */
package com.brineren.confluence.workflow.mywork;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class LocalTaskServiceAccessorImpl implements LocalTaskServiceAccessor {

    private static final Logger log = LoggerFactory.getLogger(LocalTaskServiceAccessorImpl.class);
    private final ApplicationContext applicationContext;
    private LocalTaskServiceHolder localtaskServiceHolder;

    public LocalTaskServiceAccessorImpl(@ComponentImport final ApplicationContext applicationContext)
    {
        this.applicationContext = applicationContext;
    }

    @Override
    public synchronized LocalTaskServiceHolder getLocalTaskService() {
        // A null holder is not remembered as a failure, so every call retries creation until one
        // succeeds.
        if(localtaskServiceHolder==null) {
            this.initNotificationService();
        }

        return localtaskServiceHolder;

    }


    private void initNotificationService()
    {
        try
        {
            final Class<?> taskServiceFactoryClass = this.getTaskServiceFactoryClass();
            if (taskServiceFactoryClass != null)
            {
                // Dependency checking is off (false), and the created factory is used only to
                // obtain the holder, not kept.
                this.localtaskServiceHolder = ((LocalTaskServiceFactory) this.applicationContext.getAutowireCapableBeanFactory().createBean(taskServiceFactoryClass, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false)).get();
            }
        }
        catch (Exception e)
        {
            log.debug("Could not create LocalTaskServiceHolder", e);
        }
    }

    private Class<?> getTaskServiceFactoryClass()
    {
        try
        {
            // The result of this load is discarded. It only proves the mywork class is visible,
            // because otherwise it throws and null is returned.
            this.getClass().getClassLoader().loadClass("com.atlassian.mywork.service.LocalTaskService");
            return this.getClass().getClassLoader().loadClass("com.brineren.confluence.workflow.mywork.LocalTaskServiceFactory");
        }
        catch (Exception e)
        {
            log.info("The necessary mywork class is unavailable.");
        }
        return null;
    }
}
