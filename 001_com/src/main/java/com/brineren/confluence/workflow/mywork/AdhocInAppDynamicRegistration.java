/*
 * Registers the workflow registration provider and action service as OSGi services when Spring
 * initialises the bean, and unregisters them when it is destroyed. Each implementation is loaded
 * by class name at runtime, so a class that cannot be loaded is logged and skipped instead of
 * failing the bean.
 */
package com.brineren.confluence.workflow.mywork;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class AdhocInAppDynamicRegistration implements InitializingBean, DisposableBean
{
    private static final Logger log = Logger.getLogger(AdhocInAppDynamicRegistration.class);
    /**
     * Holds only the registrations that succeeded, because register adds to it only after
     * registerService returns; destroy walks this list.
     */
    private final List<ServiceRegistration> registrations = new ArrayList<>();
    private BundleContext bundleContext;

    public void afterPropertiesSet() throws Exception
    {
        // Must be set before either register call, since register uses it; it is the context of
        // the bundle that loaded this class.
        bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
        log.info("Attempting to register Adhoc In App Notification Services");

        register("com.atlassian.mywork.service.RegistrationProvider",
                "com.brineren.confluence.workflow.mywork.WorkflowRegistrationProvider", new Class[0]);

        register("com.atlassian.mywork.service.ActionService",
                "com.brineren.confluence.workflow.mywork.WorkflowActionService", new Class[0]);
    }

    /**
     * Loads the class through this class's loader, takes the public constructor matching
     * parameterTypes and calls it with args. Both callers pass an empty type array and no args, so
     * the no-argument constructor is used. The service is registered under interfaceName with null
     * properties.
     */
    private void register(String interfaceName, String implementationClassName, Class[] parameterTypes, Object ... args)
    {
        try
        {
            Class<?> implementationClass = getClass().getClassLoader().loadClass(implementationClassName);

            registrations.add(bundleContext.registerService(interfaceName, implementationClass.getConstructor(parameterTypes).newInstance(args), null));
        }
        catch (NoClassDefFoundError e)
        {
            // Only this one service is skipped and nothing is added to registrations; the next
            // register call still runs.
            log.info("Could not find Notification and Task libraries, not registering Adhoc In App Notification Services");
        }
        catch (Exception e)
        {
            // Any other failure, such as ClassNotFoundException, a missing constructor or a
            // throwing constructor, also skips only this service.
            log.info("Unknown exception, not registering Adhoc In App Notification Services");
            e.printStackTrace();
        }
    }

    public void destroy() throws Exception
    {
        // Unregisters every registration recorded.
        for (ServiceRegistration registration : registrations)
        {
            registration.unregister();
        }
    }
}
