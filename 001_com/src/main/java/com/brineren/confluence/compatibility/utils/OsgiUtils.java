package com.brineren.confluence.compatibility.utils;

import com.atlassian.sal.api.component.ComponentLocator;

/**
 * Looks up a service that the host or another app offers, for optional integrations whose classes
 * may be missing at build time of the caller. Answers null when no such service is offered.
 */
public final class OsgiUtils
{
    private OsgiUtils()
    {
    }

    public static <T> T getService(Class<T> serviceClass)
    {
        try
        {
            return ComponentLocator.getComponent(serviceClass);
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }
}
