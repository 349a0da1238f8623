// Stand-in for the host type com.atlassian.spring.container.ContainerManager: static look-up of components by bean
// name in the host context and then the plug-in contexts (the host hands them in when it starts).
package com.atlassian.spring.container;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContainerManager {
    private static final List<ApplicationContext> CONTEXTS = new CopyOnWriteArrayList<>();

    /** Called by the host: the host context first, then each plug-in context; an empty list when it stops. */
    public static void setContexts(List<ApplicationContext> contexts) {
        CONTEXTS.clear();
        CONTEXTS.addAll(contexts);
    }

    public static List<ApplicationContext> getContexts() { return CONTEXTS; }

    public static Object getComponent(String name) {
        for (ApplicationContext context : CONTEXTS) {
            if (context.containsBean(name)) return context.getBean(name);
        }
        return null;
    }

    public static <T> T getComponent(String name, Class<T> type) {
        Object component = getComponent(name);
        return type.isInstance(component) ? type.cast(component) : null;
    }

    /** Sets the object's properties from the host context by name (as Confluence autowires by name). */
    public static void autowireComponent(Object object) {
        if (CONTEXTS.isEmpty() || object == null) return;
        AutowireCapableBeanFactory factory = CONTEXTS.get(0).getAutowireCapableBeanFactory();
        factory.autowireBeanProperties(object, AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
    }
}
