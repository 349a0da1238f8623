/*
 * Calls requireResource on the newer com.atlassian.webresource.api WebResourceManager by
 * reflection, so the plugin builds without that API. The Method is resolved once in the
 * constructor, so a missing class or method fails at construction with a
 * ReflectiveOperationException. Each call then invokes it on the stored component.
 */
package com.brineren.confluence.webresource.compat;

import com.atlassian.confluence.api.service.exceptions.ServiceException;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebResourceManagerConf9 implements WebResourceManagerCompat {

    private static final Logger log = LoggerFactory.getLogger(WebResourceManagerConf9.class);

    private final Object confluenceWebResource;
    private final Method requireResource;

    public WebResourceManagerConf9(Object confluenceWebResource) throws ReflectiveOperationException {
        this.confluenceWebResource = confluenceWebResource;
        // Resolving once here keeps per-request work to a single reflective invoke.
        this.requireResource = getConfluenceWebResourceManagerMethod("requireResource", String.class);
    }

    @Override
    public void requireResource(String resource) {
        try {
            // Any failure, including one thrown by the target and wrapped by invoke, is rethrown
            // as a ServiceException.
            requireResource.invoke(confluenceWebResource, resource);
            log.debug("requireResource conf9 method invoked");
        } catch (Exception e) {
            throw new ServiceException("Could not invoke to requireResource method from WebResourceManagerConf9", e);
        }
    }

    private Method getConfluenceWebResourceManagerMethod(String methodName, Class<?>... paramTypes) throws ReflectiveOperationException {
        // Single-argument forName resolves through this class's own loader, not the loader used to
        // find the component.
        return Class.forName("com.atlassian.webresource.api.WebResourceManager").getMethod(methodName, paramTypes);
    }
}
