/*
 * When Spring initializes the bean, it looks up this plugin's OSGi bundle context and registers
 * two mywork services by class name. The first is a RegistrationProvider built with the
 * PluginLicenseManager service; the second is an ActionService built with no arguments. The
 * service classes are loaded and constructed reflectively inside register, so a missing
 * notification library is logged rather than failing startup. Each successful registration is kept
 * in a list that both shutdown and destroy drain.
 */
package com.brineren.confluence.workflow.mywork;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PreDestroy;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class AdhocInAppDynamicRegistration implements InitializingBean, DisposableBean
{
    private static final Logger log = LoggerFactory.getLogger(AdhocInAppDynamicRegistration.class);
    private final List<ServiceRegistration> registrations = new ArrayList<ServiceRegistration>();
    private BundleContext bundleContext;

    public void afterPropertiesSet() throws Exception
    {
    	Bundle bundle = FrameworkUtil.getBundle(getClass());
    	bundleContext = bundle.getBundleContext();

    	log.info("Attempting to register Adhoc In App Notification Services");
    	
        // Class.forName and the license manager lookup run here, outside register's try block, so
        // their exceptions propagate out of afterPropertiesSet.
        register("com.atlassian.mywork.service.RegistrationProvider",
                "com.brineren.confluence.workflow.mywork.WorkflowRegistrationProvider",
            		new Class[] { Class.forName("com.atlassian.upm.api.license.PluginLicenseManager") },
            		bundleContext.getService(bundleContext.getServiceReference("com.atlassian.upm.api.license.PluginLicenseManager")));
        register("com.atlassian.mywork.service.ActionService",
                 "com.brineren.confluence.workflow.mywork.WorkflowActionService", new Class[] {});
    }

    /**
     * Register the given service with the OSGi bundle context.
     */
    private void register(String type, String service, Class[] clazz, Object... args)
    {
        try
        {
            Class<?> serviceClass = getClass().getClassLoader().loadClass(service);
            // getConstructor needs the exact parameter types given in clazz. The registration is
            // added to the list only if construction and registerService both succeed.
            registrations.add(bundleContext.registerService(type, serviceClass.getConstructor(clazz).newInstance(args), null));
        }
        catch (NoClassDefFoundError e)
        {
        	log.info("Could not find Notification and Task libraries, not registering Adhoc In App Notification Services");
        }
        catch (Exception e)
        {
        	log.info("Unknown exception, not registering Adhoc In App Notification Services");
            e.printStackTrace();
        }
    }

    @PreDestroy
    public void shutdown()
    {
        unregister();
    }

    public void destroy() throws Exception
    {
        unregister();
    }

    private void unregister()
    {
        if (!registrations.isEmpty())
        {
            for (ServiceRegistration registration : registrations)
            {
                registration.unregister();
            }
            // Clearing the list turns a second call from the other shutdown hook into a no-op, so
            // nothing is unregistered twice.
            registrations.clear();
        }
    }
}
