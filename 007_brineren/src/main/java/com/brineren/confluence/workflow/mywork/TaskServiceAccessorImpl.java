/*
 * Gives lazy access to a TaskServiceHolder created only when mywork's TaskService class can be
 * loaded. On first success the factory is instantiated by Spring with constructor-argument
 * autowiring, and the holder from its get() is cached. Until then, each call returns null and
 * tries again.
 */
package com.brineren.confluence.workflow.mywork;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class TaskServiceAccessorImpl implements TaskServiceAccessor {

    private static final Logger log = LoggerFactory.getLogger(TaskServiceAccessorImpl.class);
    private final ApplicationContext applicationContext;
    private TaskServiceHolder taskServiceHolder;

    public TaskServiceAccessorImpl(@ComponentImport final ApplicationContext applicationContext)
    {
        this.applicationContext = applicationContext;
    }

    @Override
    public synchronized TaskServiceHolder getTaskService() {
        if(taskServiceHolder==null) {
           this.initNotificationService();
        }

        return taskServiceHolder;

    }

    private void initNotificationService()
    {
        try
        {
            final Class<?> taskServiceFactoryClass = this.getTaskServiceFactoryClass();
            if (taskServiceFactoryClass != null)
            {
                // The cast requires the loaded class to be the TaskServiceFactory visible to this
                // class. Any exception from bean creation or get() is logged at debug level and
                // leaves the holder null.
                this.taskServiceHolder = ((TaskServiceFactory) this.applicationContext.getAutowireCapableBeanFactory().createBean(taskServiceFactoryClass, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false)).get();
            }
        }
        catch (Exception e)
        {
            log.debug("Could not create TaskServiceHolder", e);
        }
    }

    private Class<?> getTaskServiceFactoryClass()
    {
        try
        {
            // This load only probes for the mywork TaskService class. If it is absent, the factory
            // class is never loaded.
            this.getClass().getClassLoader().loadClass("com.atlassian.mywork.service.TaskService");
            return this.getClass().getClassLoader().loadClass("com.brineren.confluence.workflow.mywork.TaskServiceFactory");
        }
        catch (Exception e)
        {
            log.info("The necessary mywork class is unavailable.");
        }
        return null;
    }
}
