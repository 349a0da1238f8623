// Stand-in for the host type com.atlassian.sal.api.component.ComponentLocator: static look-up of components by type
// (and bean name) in the host context and the plug-in contexts.
package com.atlassian.sal.api.component;

import com.atlassian.spring.container.ContainerManager;
import org.springframework.context.ApplicationContext;

import java.util.Map;

public class ComponentLocator {

    public static <T> T getComponent(Class<T> type) {
        for (ApplicationContext context : ContainerManager.getContexts()) {
            Map<String, T> beans = context.getBeansOfType(type);
            if (beans.size() == 1) return beans.values().iterator().next();
            if (!beans.isEmpty()) {
                String byName = Character.toLowerCase(type.getSimpleName().charAt(0)) + type.getSimpleName().substring(1);
                return beans.getOrDefault(byName, beans.values().iterator().next());
            }
        }
        return null;
    }

    public static <T> T getComponent(Class<T> type, String name) {
        for (ApplicationContext context : ContainerManager.getContexts()) {
            if (context.containsBean(name)) return type.cast(context.getBean(name));
        }
        return getComponent(type);
    }
}
