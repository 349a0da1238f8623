package com.brineren.confluence.compatibility.readonlymode;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.exceptions.ServiceException;
import com.brineren.confluence.compatibility.utils.OsgiUtils;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * This is a compatibility class to toggle between Confluence 6.8 and Confluence 6.10 regarding AccessModeService.
 * There are two ways of disabling multiple operations:
 * Until 6.10, it's a simple disablement or enable based on AccessModeService.isReadOnlyAccessModeEnabled method
 * from 6.10 onwards the withReadOnlyAccessExemption is included to be able to execute operations even when read only mode is enabled
 */

public class DefaultAccessModeServiceWrapper implements AccessModeServiceWrapper {

    private AccessModeService accessModeService;
    private boolean isWithReadOnlyAccessExemptionMethodAvailable;

    private static final Logger log = Logger.getLogger(DefaultAccessModeServiceWrapper.class);

    public DefaultAccessModeServiceWrapper() {
        try {
            // Loading by name lets construction succeed where the class is absent; the service
            // then stays null.
            final Class accessModeServiceClass = Class.forName("com.atlassian.confluence.api.service.accessmode.AccessModeService");
            accessModeService = (AccessModeService) OsgiUtils.getService(accessModeServiceClass);
            final Method withReadOnlyAccessExemptionMethod =
                    ((Object) accessModeService).getClass().getDeclaredMethod("withReadOnlyAccessExemption", Callable.class);
            isWithReadOnlyAccessExemptionMethodAvailable = withReadOnlyAccessExemptionMethod != null;
        } catch (ClassNotFoundException e) {
            if (log.isInfoEnabled()) {
                log.info("AccessModeService is not available. This service is only available on Confluence 6.8 onwards.");
            }
        } catch (NoSuchMethodException e) {
            if (log.isInfoEnabled()) {
                log.info("AccessModeService.withReadOnlyAccessExemption method is not available. This method is only available on Confluence 6.10 onwards.");
            }
        }
    }

    @Override
    public boolean isReadOnlyAccessModeEnabled() {
        // Without the service, read-only mode is always reported as off.
        if (accessModeService != null) {
            return accessModeService.isReadOnlyAccessModeEnabled();
        }
        return false;
    }

    @Override
    public <T> T withReadOnlyAccessExemption(Callable<T> callable) {
        if (accessModeService != null && isWithReadOnlyAccessExemptionMethodAvailable) {
            return accessModeService.withReadOnlyAccessExemption(callable);
        }

        // Fallback runs the callable directly with no exemption. Any exception it throws, checked
        // or unchecked, is wrapped in ServiceException.
        try {
            return callable.call();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

}
