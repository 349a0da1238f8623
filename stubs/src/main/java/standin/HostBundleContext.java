/*
 * Implements BundleContext as one in-process registry: registrations sit in a list, listeners hear
 * of each registration and unregistration synchronously, lookups by class name fall back to a lone
 * host Spring bean of that type, and bundleOf maps a class to a proxy bundle by its code-source
 * root.
 */
package standin;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.springframework.context.ApplicationContext;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The OSGi bundle context that the host hands to the plug-ins' BundleContextAware beans (as Spring DM does): a
 * service registry shared by all plug-ins. Services that plug-ins register are found by class name, as are the host's
 * own services (Confluence exports its components as OSGi services); service listeners (e.g. ServiceTracker) hear of
 * registrations. Each plug-in is one bundle, whose context is this one: org.osgi.framework.FrameworkUtil (the host's
 * copy) asks {@link #bundleOf} for the bundle of a class.
 */
public final class HostBundleContext implements BundleContext {
    /** The bundle context of the host that loaded its plug-ins last (the host runs one at a time). */
    private static volatile HostBundleContext current;
    private volatile List<HostPlugin> plugins = List.of();
    private final Map<String, Bundle> bundles = new java.util.concurrent.ConcurrentHashMap<>();

    private final ApplicationContext hostContext;
    private final AtomicLong ids = new AtomicLong();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    private final Map<ServiceListener, Filter> listeners = new LinkedHashMap<>();
    private final Map<String, Reference> hostServices = new LinkedHashMap<>();

    HostBundleContext(ApplicationContext hostContext) {
        this.hostContext = hostContext;
    }

    /** From now on the plug-ins' classes belong to their bundles of this context. */
    void serve(List<HostPlugin> plugins) {
        this.plugins = plugins;
        current = this;
    }

    /** The bundle of the plug-in whose class-path root (jar or folder) holds the class; null for a class of no plug-in. */
    public static Bundle bundleOf(Class<?> type) {
        HostBundleContext context = current;
        java.security.CodeSource source = type.getProtectionDomain().getCodeSource();
        if (context == null || source == null || source.getLocation() == null) return null;
        try {
            java.nio.file.Path location = java.nio.file.Paths.get(source.getLocation().toURI());
            for (HostPlugin plugin : context.plugins) {
                if (java.nio.file.Paths.get(plugin.getRoot().toURI()).equals(location)) {
                    return context.bundles.computeIfAbsent(plugin.getKey(), key -> context.bundle(plugin));
                }
            }
        } catch (java.net.URISyntaxException | RuntimeException e) {
            // a location that is no file: no plug-in of the host
        }
        return null;
    }

    /** A plug-in as an OSGi bundle: its key, its class loading and this context; it is active. */
    private Bundle bundle(HostPlugin plugin) {
        long id = bundles.size() + 1;
        return (Bundle) java.lang.reflect.Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] {Bundle.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getBundleContext": return this;
                case "getSymbolicName": return plugin.getKey();
                case "getBundleId": return id;
                case "getState": return Bundle.ACTIVE;
                case "getLocation": return plugin.getRoot().toString();
                case "getHeaders": return new Hashtable<String, String>();
                case "getVersion": return org.osgi.framework.Version.parseVersion(plugin.getPluginInformation().getVersion().replaceAll("[^0-9.].*", ""));
                case "loadClass": return plugin.loadClass((String) args[0], null);
                case "getResource": return plugin.getClassLoader().getResource((String) args[0]);
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == args[0];
                case "toString": return "bundle " + plugin.getKey();
                default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        });
    }

    private final class Reference implements ServiceReference {
        final Object service;
        /**
         * Keys are case-sensitive here, while OSGi looks service properties up without regard to
         * case.
         */
        final Hashtable<String, Object> properties = new Hashtable<>();

        Reference(String[] classes, Object service, Dictionary<String, ?> props) {
            this.service = service;
            if (props != null) {
                for (java.util.Enumeration<String> keys = props.keys(); keys.hasMoreElements(); ) {
                    String key = keys.nextElement();
                    properties.put(key, props.get(key));
                }
            }
            properties.put("objectClass", classes);
            properties.put("service.id", ids.incrementAndGet());
        }

        public Object getProperty(String key) { return properties.get(key); }

        public String[] getPropertyKeys() { return properties.keySet().toArray(new String[0]); }

        public Bundle getBundle() { return null; }

        public Bundle[] getUsingBundles() { return null; }

        public boolean isAssignableTo(Bundle bundle, String className) { return true; }

        public int compareTo(Object other) {
            // Orders by service.id alone, while OSGi ranks by service.ranking first and uses the
            // id only to break ties.
            return Long.compare((Long) ((Reference) other).properties.get("service.id"), (Long) properties.get("service.id"));
        }
    }

    private final class Registration implements ServiceRegistration {
        final Reference reference;

        Registration(Reference reference) { this.reference = reference; }

        public ServiceReference getReference() { return reference; }

        /**
         * Ignores the new properties and fires no MODIFIED event, unlike OSGi, which replaces them
         * and notifies listeners.
         */
        public void setProperties(Dictionary properties) { }

        /**
         * A second call removes nothing and fires UNREGISTERING again, where OSGi throws
         * IllegalStateException.
         */
        public void unregister() {
            registrations.remove(this);
            fire(ServiceEvent.UNREGISTERING, reference);
        }
    }

    private void fire(int type, Reference reference) {
        Map<ServiceListener, Filter> copy;
        synchronized (listeners) {
            copy = new LinkedHashMap<>(listeners);
        }
        copy.forEach((listener, filter) -> {
            if (filter == null || filter.match(reference)) listener.serviceChanged(new ServiceEvent(type, reference));
        });
    }

    public ServiceRegistration registerService(String[] classes, Object service, Dictionary properties) {
        // The service is not checked against the named classes, which OSGi does, throwing
        // IllegalArgumentException on a mismatch.
        Registration registration = new Registration(new Reference(classes, service, properties));
        registrations.add(registration);
        fire(ServiceEvent.REGISTERED, registration.reference);
        return registration;
    }

    public ServiceRegistration registerService(String className, Object service, Dictionary properties) {
        return registerService(new String[] {className}, service, properties);
    }

    public ServiceRegistration registerService(Class clazz, Object service, Dictionary properties) {
        return registerService(clazz.getName(), service, properties);
    }

    public ServiceReference[] getServiceReferences(String className, String filter) throws InvalidSyntaxException {
        Filter f = filter == null ? null : createFilter(filter);
        List<ServiceReference> found = new ArrayList<>();
        for (Registration r : registrations) {
            String[] classes = (String[]) r.reference.getProperty("objectClass");
            if ((className == null || java.util.Arrays.asList(classes).contains(className)) && (f == null || f.match(r.reference))) found.add(r.reference);
        }
        if (found.isEmpty() && className != null) {
            Reference hostService = hostService(className);
            if (hostService != null && (f == null || f.match(hostService))) found.add(hostService);
        }
        return found.isEmpty() ? null : found.toArray(new ServiceReference[0]);
    }

    /** The host's own service of that type, as an exported service. */
    private synchronized Reference hostService(String className) {
        if (hostServices.containsKey(className)) return hostServices.get(className);
        Reference reference = null;
        try {
            Class<?> type = Class.forName(className, false, getClass().getClassLoader());
            String[] names = hostContext.getBeanNamesForType(type);
            if (names.length == 1) reference = new Reference(new String[] {className}, hostContext.getBean(names[0]), null);
        } catch (ClassNotFoundException | LinkageError e) {
            // a class the host does not have: no such service
        }
        hostServices.put(className, reference);
        return reference;
    }

    public ServiceReference[] getAllServiceReferences(String className, String filter) throws InvalidSyntaxException {
        return getServiceReferences(className, filter);
    }

    public Collection getServiceReferences(Class clazz, String filter) throws InvalidSyntaxException {
        ServiceReference[] references = getServiceReferences(clazz.getName(), filter);
        return references == null ? new ArrayList<>() : java.util.Arrays.asList(references);
    }

    public ServiceReference getServiceReference(String className) {
        try {
            ServiceReference[] references = getServiceReferences(className, null);
            // Gives the earliest registration, not the highest-ranked service as OSGi does.
            return references == null ? null : references[0];
        } catch (InvalidSyntaxException e) {
            return null;
        }
    }

    public ServiceReference getServiceReference(Class clazz) { return getServiceReference(clazz.getName()); }

    public Object getService(ServiceReference reference) { return ((Reference) reference).service; }

    /**
     * Always true, while OSGi returns false when the context's bundle holds no use of the service.
     */
    public boolean ungetService(ServiceReference reference) { return true; }

    public void addServiceListener(ServiceListener listener, String filter) throws InvalidSyntaxException {
        Filter f = filter == null ? null : createFilter(filter);
        synchronized (listeners) {
            listeners.put(listener, f);
        }
    }

    public void addServiceListener(ServiceListener listener) {
        synchronized (listeners) {
            listeners.put(listener, null);
        }
    }

    public void removeServiceListener(ServiceListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public Filter createFilter(String filter) throws InvalidSyntaxException { return FrameworkUtil.createFilter(filter); }

    public String getProperty(String key) { return System.getProperty(key); }

    /**
     * Always null, while OSGi returns the context's own bundle.
     */
    public Bundle getBundle() { return null; }

    public Bundle getBundle(long id) { return null; }

    public Bundle getBundle(String location) { return null; }

    public Bundle[] getBundles() { return new Bundle[0]; }

    public Bundle installBundle(String location, InputStream input) { throw new UnsupportedOperationException("The host installs no bundles"); }

    public Bundle installBundle(String location) { throw new UnsupportedOperationException("The host installs no bundles"); }

    /**
     * Bundle and framework listeners are dropped here, while OSGi would call them on bundle and
     * framework events.
     */
    public void addBundleListener(BundleListener listener) { }

    public void removeBundleListener(BundleListener listener) { }

    public void addFrameworkListener(FrameworkListener listener) { }

    public void removeFrameworkListener(FrameworkListener listener) { }

    public File getDataFile(String filename) { return null; }
}
