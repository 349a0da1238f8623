/*
 * Registers this object as an event listener when it is constructed and unregisters it at bean
 * teardown. Both destroy and the @PreDestroy shutdown hook lead to the same unregister step, so
 * either one may run.
 */
package com.brineren.confluence.util;

import com.atlassian.event.api.EventPublisher;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.DisposableBean;

public class WorkflowsListener implements DisposableBean
{
    protected EventPublisher eventPublisher;

    public WorkflowsListener(final EventPublisher eventPublisher)
    {
        this.eventPublisher = eventPublisher;
        register();
    }
    /** {@inheritDoc} */
    @Override
    public void destroy() throws Exception
    {
        unregister();
    }

    @PreDestroy
    public void shutdown()
    {
        unregister();
    }
    
    private void register()
    {
        // With a null publisher the object is never registered, and later unregister calls do
        // nothing.
        if (eventPublisher != null)
        {
            eventPublisher.register(this);
        }
    }

    private void unregister()
    {
        if (eventPublisher != null)
        {
            eventPublisher.unregister(this);
            eventPublisher = null; // avoid unregistering twice
        }
    }
}
