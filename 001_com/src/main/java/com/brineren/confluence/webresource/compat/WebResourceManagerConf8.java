/*
 * Calls requireResource on the older com.atlassian.plugin.webresource WebResourceManager by
 * reflection, so the plugin builds without that API. The Method is resolved once in the
 * constructor, so a missing class or method shows up there as a ReflectiveOperationException. Each
 * call then invokes it on the stored component.
 */
package com.brineren.confluence.webresource.compat;

import com.atlassian.confluence.api.service.exceptions.ServiceException;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebResourceManagerConf8 implements WebResourceManagerCompat {

    private static final Logger log = LoggerFactory.getLogger(WebResourceManagerConf8.class);

    private final Object confluenceWebResource;
    private final Method requireResource;

    public WebResourceManagerConf8(Object confluenceWebResource) throws ReflectiveOperationException {
        this.confluenceWebResource = confluenceWebResource;
        // Resolving here, rather than per call, keeps reflection lookup out of every request.
        this.requireResource = getConfluenceWebResourceManagerMethod("requireResource", String.class);
    }

    @Override
    public void requireResource(String resource) {
        try {
            // Any failure, including one thrown inside the target method and wrapped by invoke, is
            // turned into a ServiceException.
            requireResource.invoke(confluenceWebResource, resource);
            log.debug("requireResource conf8 method invoked");
        } catch (Exception e) {
            throw new ServiceException("Could not invoke to requireResource method from WebResourceManagerConf8", e);
        }
    }


    private Method getConfluenceWebResourceManagerMethod(String methodName, Class<?>... paramTypes) throws ReflectiveOperationException {
        // Single-argument forName uses this class's own class loader, not the one
        // DefaultWebResourceManagerCompat passes in.
        return Class.forName("com.atlassian.plugin.webresource.WebResourceManager").getMethod(methodName, paramTypes);
    }
}
