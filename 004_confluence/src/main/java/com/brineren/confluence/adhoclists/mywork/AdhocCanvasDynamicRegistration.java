/*
 * At Spring startup, registers an OSGi RegistrationProvider service, but only when the optional
 * notification library's classes can be loaded. When the bean is destroyed, it unregisters every
 * service it registered. register needs the bundle context, which setBundleContext supplies before
 * afterPropertiesSet runs.
 */
package com.brineren.confluence.adhoclists.mywork;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.osgi.context.BundleContextAware;

public class AdhocCanvasDynamicRegistration implements BundleContextAware, InitializingBean, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(AdhocCanvasDynamicRegistration.class);

    private final List<ServiceRegistration> registrations = new ArrayList<ServiceRegistration>();
    private BundleContext bundleContext;

    @Override
    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        log.info("Attempting to register Adhoc Canvas In App Notification Services");
        register("com.atlassian.mywork.service.RegistrationProvider",
                "com.brineren.confluence.adhoclists.mywork.AdhocCanvasRegistrationProvider", new Class[]{});
    }

    /**
     * Loading the class by name means an absent library surfaces here as a caught error instead of
     * failing bean creation; clazz selects the constructor and args are passed to it, so an empty
     * array means the no-argument one.
     */
    private void register(String type, String service, Class[] clazz, Object... args) {
        try {
            Class<?> aClass = getClass().getClassLoader().loadClass(service);
            registrations.add(bundleContext.registerService(type, aClass.getConstructor(clazz).newInstance(args), null));
        }
        catch (NoClassDefFoundError bundleNotPresent) {
            log.warn("Could not find Notification and Task libraries, not registering Adhoc Canvas In App Notification Services");
        }
        catch (Exception e) {
            log.warn("Unknown exception, not registering Adhoc In App Notification Services");
            e.printStackTrace();
        }
    }

    @Override
    public void destroy() throws Exception {
        // Only services whose registration succeeded were added to the list.
        for (ServiceRegistration registration : registrations) {
            registration.unregister();
        }
    }
}
