package com.brineren.confluence.publishing.utils;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Looks up an OSGi service that another plug-in (or the host) offers, through the bundle context of this plug-in.
 */
public final class OsgiUtils {

    private OsgiUtils() {
    }

    /**
     * The service registered under the type's name, or null when none is registered or this class was not loaded
     * from a bundle.
     */
    public static <T> T getService(Class<T> type) {
        Bundle bundle = FrameworkUtil.getBundle(OsgiUtils.class);
        BundleContext bundleContext = bundle == null ? null : bundle.getBundleContext();
        if (bundleContext == null) {
            return null;
        }
        ServiceReference reference = bundleContext.getServiceReference(type.getName());
        return reference == null ? null : type.cast(bundleContext.getService(reference));
    }
}
