/*
 * Lazily builds a LocalTaskServiceHolder on first request. It first checks that the mywork
 * LocalTaskService class loads, then has Spring create LocalTaskServiceFactory by constructor
 * autowiring and takes the holder from its get(). Any failure is logged and leaves the field null,
 * so getLocalTaskService returns null and tries again on the next call.
 */
package com.brineren.confluence.workflow.mywork;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

public class LocalTaskServiceAccessorImpl implements LocalTaskServiceAccessor {
    private static final Logger log = LoggerFactory.getLogger(LocalTaskServiceAccessorImpl.class);

    private final ApplicationContext applicationContext;
  
    private LocalTaskServiceHolder localtaskServiceHolder;

    public LocalTaskServiceAccessorImpl(final ApplicationContext applicationContext){
    	this.applicationContext = applicationContext;
    }

    /**
     * Synchronized so that concurrent first calls cannot run initialization twice or see a partly
     * set field.
     */
    public synchronized LocalTaskServiceHolder getLocalTaskService()
    {
    	if (localtaskServiceHolder == null) {
        	initNotificationService();    		
    	}
        return localtaskServiceHolder;
    }

    private void initNotificationService() {
        try
        {
        	Class<?> taskServicePriorityFactoryClass = getTaskServiceFactoryClass();
        	if (taskServicePriorityFactoryClass != null){
            	localtaskServiceHolder = ((LocalTaskServiceFactory) applicationContext.getAutowireCapableBeanFactory()
                    .createBean(taskServicePriorityFactoryClass, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false))
                    .get();
        	}
        }
        catch(Exception e) {
        	log.debug("Could not create LocalTaskServiceHolder", e);
        }
    }

	private Class<?> getTaskServiceFactoryClass() {
		try {
			// Probe load only: the result is ignored, and if it throws, the factory class is never
			// loaded.
			this.getClass().getClassLoader().loadClass("com.atlassian.mywork.service.LocalTaskService");
			return this.getClass().getClassLoader().loadClass("com.brineren.confluence.workflow.mywork.LocalTaskServiceFactory");
		} catch (Exception e) {
			log.info("The necessary mywork class is unavailable.");
			return null;
		}
	}	    
}
