/*
 * Gives callers a TaskServiceHolder that is created once, on demand. After confirming the mywork
 * TaskService class is loadable, it asks Spring to construct TaskServiceFactory by constructor
 * autowiring and keeps the holder that factory returns. On any failure the error is logged at
 * debug level and the holder stays null, so getTaskService returns null and the next call retries.
 */
package com.brineren.confluence.workflow.mywork;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

public class TaskServiceAccessorImpl implements TaskServiceAccessor {
    private static final Logger log = LoggerFactory.getLogger(TaskServiceAccessorImpl.class);

    private final ApplicationContext applicationContext;
  
    private TaskServiceHolder taskServiceHolder;

    public TaskServiceAccessorImpl(final ApplicationContext applicationContext){
    	this.applicationContext = applicationContext;
    }

    public synchronized TaskServiceHolder getTaskService()
    {
    	if (taskServiceHolder == null) {
        	initNotificationService();    		
    	}
        return taskServiceHolder;
    }

    private void initNotificationService() {
        try
        {
        	Class<?> taskServicePriorityFactoryClass = getTaskServiceFactoryClass();
        	if (taskServicePriorityFactoryClass != null){
            	// The false argument turns off Spring's dependency check, and the cast matches the
            	// class loaded by getTaskServiceFactoryClass.
            	taskServiceHolder = ((TaskServiceFactory) applicationContext.getAutowireCapableBeanFactory()
                    .createBean(taskServicePriorityFactoryClass, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false))
                    .get();
        	}
        }
        catch(Exception e) {
        	log.debug("Could not create TaskServiceHolder", e);
        }
    }

	private Class<?> getTaskServiceFactoryClass() {
		try {
			// Loaded only to test availability; the result is discarded.
			this.getClass().getClassLoader().loadClass("com.atlassian.mywork.service.TaskService");
			return this.getClass().getClassLoader().loadClass("com.brineren.confluence.workflow.mywork.TaskServiceFactory");
		} catch (Exception e) {
			log.info("The necessary mywork class is unavailable.");
			return null;
		}
	}	    
}
