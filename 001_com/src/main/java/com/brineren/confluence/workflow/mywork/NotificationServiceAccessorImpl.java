/*
 * Lazily builds and caches a NotificationServiceHolder. It first checks that the mywork
 * NotificationService class can be loaded, then has Spring create a NotificationServiceFactory by
 * constructor autowiring and asks the factory for the holder. Creation is retried on each call
 * until a holder with a non-null service exists. Any failure leaves the field null, so callers
 * must accept a null result.
 */
package com.brineren.confluence.workflow.mywork;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

public class NotificationServiceAccessorImpl implements NotificationServiceAccessor
{

    private final static Logger log = LoggerFactory.getLogger(NotificationServiceAccessorImpl.class);
    private final ApplicationContext applicationContext;
    private NotificationServiceHolder notificationServiceHolder;

    public NotificationServiceAccessorImpl(ApplicationContext applicationContext)
    {
        this.applicationContext = applicationContext;
    }

    @Override
    public synchronized NotificationServiceHolder getNotificationService()
    {
        if (notificationServiceHolder == null || notificationServiceHolder.getNotificationService() == null)
        {
            initNotificationService();
        }
        return  notificationServiceHolder;
    }

    private void initNotificationService()
    {
        try
        {

            Class notificationServiceFactoryClass = getNotificationServiceFactoryClass();

            if (notificationServiceFactoryClass != null)
            {
                // createBean with AUTOWIRE_CONSTRUCTOR and dependency checking off fills the
                // factory's constructor from the application context; the factory's get() supplies
                // the holder.
                notificationServiceHolder = ((NotificationServiceFactory) applicationContext.getAutowireCapableBeanFactory().createBean(
                        notificationServiceFactoryClass, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false)).get();
            }

        }
        catch (Exception  e)
        {
            // Failures are logged only at debug level and leave the holder unchanged.
            log.debug("Could not create Foo", e);
        }
    }

    /**
     * Loading NotificationService first makes a missing mywork library show up here as a null
     * return. Returns null if either class fails to load.
     */
    private Class getNotificationServiceFactoryClass()
    {
        Class notificationServiceFactoryClass = null;

        try
        {
            getClass().getClassLoader().loadClass("com.atlassian.mywork.service.NotificationService");
            notificationServiceFactoryClass = getClass().getClassLoader().loadClass( "com.brineren.confluence.workflow.mywork.NotificationServiceFactory");

        } catch (Exception e)
        {
            log.info("The necessary mywork class is unavailable.");
        }

        return notificationServiceFactoryClass;
    }
}
