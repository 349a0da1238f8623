// Stand-in for the type org.springframework.osgi.context.BundleContextAware of Spring Dynamic Modules (not served):
// a bean that is handed the OSGi bundle context of its plug-in.
package org.springframework.osgi.context;

import org.osgi.framework.BundleContext;

public interface BundleContextAware {
    void setBundleContext(BundleContext bundleContext);
}
