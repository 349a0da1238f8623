/*
 * Exposes a Spring ApplicationContext through a static lookup. Each construction stores the new
 * instance in a static field, so getComponent uses the most recently built one. An instance must
 * therefore be constructed before getComponent is called.
 */
package com.brineren.confluence.publishing.utils;

import org.springframework.context.ApplicationContext;

public class PluginContainerManager {

    private final ApplicationContext applicationContext;

    private static PluginContainerManager instance;

    public PluginContainerManager(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        instance = this;
    }

    public static <T> T getComponent(String componentId, Class<T> requestedClass) {
        return instance.applicationContext.getBean(componentId, requestedClass);
    }
}
