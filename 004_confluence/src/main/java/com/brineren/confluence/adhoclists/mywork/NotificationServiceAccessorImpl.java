/*
 * Creates the notification service on first request and keeps it for later calls. Creation first
 * checks that the notification library's class loads. It then has Spring build a
 * NotificationServiceFactory with constructor autowiring and takes the service from that factory.
 */
package com.brineren.confluence.adhoclists.mywork;

import com.atlassian.mywork.service.NotificationService;
import com.brineren.confluence.adhoclists.AdhocListsException;
import com.google.common.base.Preconditions;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

public class NotificationServiceAccessorImpl implements NotificationServiceAccessor {
    private final ApplicationContext applicationContext;
    private NotificationService notificationService;

    public NotificationServiceAccessorImpl(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public NotificationService getNotificationService() throws ClassNotFoundException, AdhocListsException {
        if (notificationService == null) {
            // A null result makes checkNotNull throw NullPointerException, leaving the field null
            // so the next call tries again.
            notificationService = Preconditions.checkNotNull(initNotificationService(), "notificationService");
        }

        return notificationService;

    }

    private NotificationService initNotificationService() throws ClassNotFoundException, AdhocListsException {
        Class<?> notificationServiceFactoryClass = getNotificationServiceFactoryClass();
        if (notificationServiceFactoryClass != null) {
            // The factory is created by Spring's bean factory rather than with new, so its
            // constructor dependencies are autowired; false turns off dependency checking.
            NotificationService notificationService = ((NotificationServiceFactory) applicationContext.getAutowireCapableBeanFactory()
                    .createBean(notificationServiceFactoryClass, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false)).get();
            return notificationService;
        } else {
            throw new AdhocListsException("cannot create mywork notification service");
        }
    }


    private Class<?> getNotificationServiceFactoryClass() throws ClassNotFoundException {
        // The loaded class is discarded; the call only makes a missing library throw
        // ClassNotFoundException before the factory class is loaded.
        getClass().getClassLoader().loadClass("com.atlassian.mywork.service.NotificationService");
        return getClass().getClassLoader().loadClass("com.brineren.confluence.adhoclists.mywork.NotificationServiceFactory");
    }
}
