/*
 * During Spring initialization, registers two mywork services in this bundle's OSGi service
 * registry. One is a registration provider built with the UPM PluginLicenseManager service, and
 * the other is an action service built with its no-argument constructor. Each service class is
 * loaded by name and constructed reflectively, and a failed registration is logged and skipped.
 * Successful registrations are collected and unregistered when the bean is destroyed.
 */
package com.brineren.confluence.workflow.mywork;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PreDestroy;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class AdhocInAppDynamicRegistration implements InitializingBean, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(AdhocInAppDynamicRegistration.class);

    private final List<ServiceRegistration> registrations = new ArrayList<ServiceRegistration>();
    private BundleContext bundleContext;

    public void afterPropertiesSet() throws Exception {

        bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
        log.info("Attempting to register Adhoc In App Notification Services");


        // Class.forName and the service lookup run before register is entered, so their failures
        // leave afterPropertiesSet instead of being caught and logged there.
        register("com.atlassian.mywork.service.RegistrationProvider", "com.brineren.confluence.workflow.mywork.WorkflowRegistrationProvider",
                new Class[]{Class.forName("com.atlassian.upm.api.license.PluginLicenseManager")}, bundleContext.getService(bundleContext.getServiceReference("com.atlassian.upm.api.license.PluginLicenseManager")));
        // An empty Class array selects the public no-argument constructor, matching the empty
        // args.
        register("com.atlassian.mywork.service.ActionService", "com.brineren.confluence.workflow.mywork.WorkflowActionService", new Class[]{});
    }

    private void register(String type, String service, Class[] clazz, Object... args) {
        try {
            final Class<?> aClass = getClass().getClassLoader().loadClass(service);
            // The instance is published under the interface name in type with no properties, and
            // kept so that unregister can remove it.
            registrations.add(bundleContext.registerService(type, aClass.getConstructor(clazz).newInstance(args), null));
        } catch (NoClassDefFoundError e) {
            log.info("Could not find Notification and Task libraries, not registering Adhoc In App Notification Services");
        } catch (Exception e) {
            log.info("Unknown exception, not registering Adhoc In App Notification Services");
            e.printStackTrace();
        }
    }

    /**
     * Both this hook and DisposableBean.destroy call unregister, and whichever runs second finds
     * the list already empty.
     */
    @PreDestroy
    public void shutdown() {
        unregister();
    }

    public void destroy() throws Exception {
        unregister();
    }

    private void unregister() {
        if (!registrations.isEmpty()) {
            for (ServiceRegistration registration : registrations) {
                registration.unregister();
            }
            // Clearing the list makes a repeated unregister do nothing instead of unregistering
            // the same services twice.
            registrations.clear();
        }
    }
}
