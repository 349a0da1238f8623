// Stand-in implementation of the host type com.atlassian.event.api.EventPublisher: synchronous dispatch to the
// @EventListener (and the plug-in system's @PluginEventListener) methods whose parameter type is assignable from the
// event, and to old-style EventListeners.
package com.atlassian.event.api;

import com.atlassian.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import standin.HostService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

@HostService({"eventPublisher"})
public class DefaultEventPublisher implements EventPublisher {
    private static final Logger log = LoggerFactory.getLogger(DefaultEventPublisher.class);

    private final Map<Object, List<Method>> listeners = new IdentityHashMap<>();

    @Override
    public synchronized void register(Object listener) {
        if (listener == null) throw new NullPointerException("listener");
        if (listeners.containsKey(listener)) return;
        List<Method> methods = new ArrayList<>();
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if ((m.isAnnotationPresent(EventListener.class) || m.isAnnotationPresent(com.atlassian.plugin.event.PluginEventListener.class))
                        && m.getParameterCount() == 1 && !m.isBridge()
                        && methods.stream().noneMatch(o -> o.getName().equals(m.getName()) && o.getParameterTypes()[0] == m.getParameterTypes()[0])) {
                    m.setAccessible(true);
                    methods.add(m);
                }
            }
        }
        if (methods.isEmpty() && !(listener instanceof com.atlassian.event.EventListener)) {
            throw new IllegalArgumentException("No @EventListener method on " + listener.getClass().getName());
        }
        listeners.put(listener, methods);
    }

    @Override
    public synchronized void unregister(Object listener) { listeners.remove(listener); }

    // Events reach listeners one after another on the caller's thread, whereas the library's
    // publisher may hand events whose class is marked @AsynchronousPreferred to an executor.
    @Override
    public void publish(Object event) {
        if (event == null) throw new NullPointerException("event");
        List<Map.Entry<Object, List<Method>>> targets;
        synchronized (this) {
            targets = new ArrayList<>(listeners.entrySet());
        }
        for (Map.Entry<Object, List<Method>> target : targets) {
            Object listener = target.getKey();
            for (Method m : target.getValue()) {
                if (m.getParameterTypes()[0].isInstance(event)) invoke(listener, m, event);
            }
            if (listener instanceof com.atlassian.event.EventListener && event instanceof Event) {
                com.atlassian.event.EventListener old = (com.atlassian.event.EventListener) listener;
                Class[] handled = old.getHandledEventClasses();
                boolean wanted = handled == null || handled.length == 0;
                for (int i = 0; !wanted && i < handled.length; i++) wanted = handled[i].isInstance(event);
                if (wanted) {
                    try {
                        old.handleEvent((Event) event);
                    } catch (RuntimeException e) {
                        log.error("Listener {} failed on {}", listener.getClass().getName(), event, e);
                    }
                }
            }
        }
    }

    private void invoke(Object listener, Method m, Object event) {
        try {
            m.invoke(listener, event);
        } catch (InvocationTargetException e) {
            log.error("Listener {}.{} failed on {}", listener.getClass().getName(), m.getName(), event, e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
