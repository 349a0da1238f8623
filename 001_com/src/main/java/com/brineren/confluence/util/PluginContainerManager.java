/*
 * Gives static code access to the plugin's Spring application context, for looking up beans by
 * type or name and for injecting beans into objects the container did not create.
 */
package com.brineren.confluence.util;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.spring.container.ContainerManager;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class PluginContainerManager {

    /**
     * Set by the constructor; the static methods need the component to have been constructed
     * first, otherwise they throw a NullPointerException.
     */
    private static PluginContainerManager instance;
    private final ApplicationContext applicationContext;

    public PluginContainerManager(@ComponentImport ApplicationContext applicationContext)
    {
        this.applicationContext = applicationContext;
        instance = this;
    }

    public static <T> T getComponent(String name, Class<T> requiredType)
    {
        return instance.applicationContext.getBean(name, requiredType);
    }

    public static <T> T getComponent(Class<T> requiredType)
    {
        return instance.applicationContext.getBean(requiredType);
    }

    public static void autowireComponent(Object object)
    {
        // Injects matching beans by property name without dependency checking, then lets the host
        // container autowire the same object as well.
        instance.applicationContext.getAutowireCapableBeanFactory().autowireBeanProperties(object,
                AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
        ContainerManager.autowireComponent(object);
    }
}
