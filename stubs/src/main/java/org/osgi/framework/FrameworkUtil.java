// Stand-in for org.osgi.framework.FrameworkUtil, the OSGi framework's utility. The served org.osgi.core jar holds the
// API's own copy, which finds the bundle of a class only through a bundle class loader; the host keeps every plug-in
// on one class path, without such loaders. This copy comes before that jar on every class path (stubs is a direct
// dependency, the jar one of stubs'): getBundle answers the bundle of the host's plug-in that holds the class (its
// context is the host's bundle context, standin.HostBundleContext), as the framework does for a class of a bundle;
// createFilter hands on to the served jar's filter parser.
package org.osgi.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FrameworkUtil {
    private FrameworkUtil() {
    }

    public static Filter createFilter(String filter) throws InvalidSyntaxException {
        try {
            Method parse = Class.forName("org.osgi.framework.FrameworkUtil$FilterImpl").getDeclaredMethod("newInstance", String.class);
            return (Filter) parse.invoke(null, filter);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof InvalidSyntaxException) throw (InvalidSyntaxException) e.getCause();
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Bundle getBundle(Class<?> classFromBundle) {
        return standin.HostBundleContext.bundleOf(classFromBundle);
    }
}
