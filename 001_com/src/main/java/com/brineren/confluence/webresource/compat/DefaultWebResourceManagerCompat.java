/*
 * Lets callers require web resources on whichever Confluence web resource manager API is present,
 * without linking to either at compile time. Construction only places the lookup in a
 * MemoizedSupplier, so no class is loaded until requireResource asks the supplier for its
 * delegate. The lookup tries the newer API package first and falls back to the older one, and each
 * call is then forwarded to the chosen adapter.
 */
package com.brineren.confluence.webresource.compat;

import com.atlassian.confluence.api.service.exceptions.ServiceException;
import com.atlassian.sal.api.component.ComponentLocator;
import com.brineren.confluence.util.MemoizedSupplier;

import java.util.Objects;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultWebResourceManagerCompat implements WebResourceManagerCompat {

    private static final Logger log = LoggerFactory.getLogger(DefaultWebResourceManagerCompat.class);
    private final Supplier<WebResourceManagerCompat> delegate;

    @Autowired
    public DefaultWebResourceManagerCompat() {
        // The plugin's own class loader is used so that Class.forName resolves the host API
        // classes visible to this bundle.
        this.delegate = new MemoizedSupplier<>(() -> initialiseWebResourceCompat(DefaultWebResourceManagerCompat.class.getClassLoader()));
    }

    /**
     * If the newer class is not found, or is found but no component is registered for it, the
     * older adapter is built. Other reflective failures on the newer lookup become a
     * ServiceException, and failures during the fallback become a RuntimeException.
     */
    private WebResourceManagerCompat initialiseWebResourceCompat(ClassLoader classLoader) {
        WebResourceManagerCompat internalDelegate;
        try {
            Object conf9Obj = getConfluenceWebResourceConf9(classLoader);
            // A null result means the class loaded but no component was registered for it, so the
            // older API is used directly.
            if (Objects.isNull(conf9Obj)) {
                final Object conf8Obj = getConfluenceWebResourceConf8(classLoader);
                return new WebResourceManagerConf8(conf8Obj);
            } else {
                internalDelegate = new WebResourceManagerConf9(conf9Obj);
            }
        } catch (ClassNotFoundException classNotFoundException) {
            // Missing the newer class is an expected case on older hosts, so it is only logged at
            // debug level.
            log.debug("Could not find WebResourceManager Conf 9, falling back to Confluence 8.5.14 or prior WebResourceManager impl.", classNotFoundException);
            try {
                final Object conf8Obj = getConfluenceWebResourceConf8(classLoader);
                internalDelegate = new WebResourceManagerConf8(conf8Obj);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        } catch (ReflectiveOperationException reflectiveException) {
            // This catch is reached only for non-ClassNotFound reflective errors, because the more
            // specific catch above must come first.
            throw new ServiceException("Confluence WebResourceManager couldn't be initialized.", reflectiveException);
        }
        return internalDelegate;
    }

    @Override
    public void requireResource(final String resource) {
        // Every call asks the supplier for the delegate, so the first call is the one that
        // triggers the lookup.
        delegate.get().requireResource(resource);
    }

    /**
     * forName with initialize set to true runs the class's static initialisers before
     * ComponentLocator is asked for that type.
     */
    private Object getConfluenceWebResourceConf9(final ClassLoader classLoader) throws ReflectiveOperationException {
        return ComponentLocator.getComponent(Class.forName("com.atlassian.webresource.api.WebResourceManager", true, classLoader));
    }

    private Object getConfluenceWebResourceConf8(final ClassLoader classLoader) throws ReflectiveOperationException {
        return ComponentLocator.getComponent(Class.forName("com.atlassian.plugin.webresource.WebResourceManager", true, classLoader));
    }
}
