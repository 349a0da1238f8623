package com.brineren.confluence.adhoclists;

import com.google.common.base.Preconditions;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.osgi.context.BundleContextAware;

/**
 * Base of the factories of services that other apps may offer (OSGi services that need not be
 * there): the service of the type is tracked in the plug-in's bundle context, and getService
 * answers it, or null while none is registered.
 */
public abstract class OptionalService<T> implements BundleContextAware, DisposableBean {
    private final Class<T> type;
    private ServiceTracker tracker;

    public OptionalService(Class<T> type) {
        this.type = Preconditions.checkNotNull(type, "type");
    }

    @Override
    public void setBundleContext(BundleContext bundleContext) {
        tracker = new ServiceTracker(bundleContext, type.getName(), null);
        tracker.open();
    }

    protected final T getService() {
        return tracker == null ? null : type.cast(tracker.getService());
    }

    @Override
    public final void destroy() {
        if (tracker != null) {
            tracker.close();
        }
    }
}
