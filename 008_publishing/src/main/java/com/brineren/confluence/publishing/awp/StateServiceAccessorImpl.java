/*
 * Lazily obtains the workflow state service through a Spring-built StateServiceFactory, but only
 * when the workflow plugin is enabled and the factory class loads. getStateService checks the
 * cached holder. initStateServiceHolder first checks getStateServiceFactoryClass, then autowires
 * the factory. Any failure is logged and leaves the holder null.
 */
package com.brineren.confluence.publishing.awp;

import com.atlassian.plugin.PluginAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

public class StateServiceAccessorImpl implements StateServiceAccessor {

    private static final Logger log = LoggerFactory.getLogger(StateServiceAccessorImpl.class);
    private static final String CDM_PLUGIN_KEY = "com.brineren.workflow";

    private final ApplicationContext applicationContext;
    private final PluginAccessor pluginAccessor;
    private StateServiceHolder stateServiceHolder;

    public StateServiceAccessorImpl(ApplicationContext applicationContext, PluginAccessor pluginAccessor) {
        this.applicationContext = applicationContext;
        this.pluginAccessor = pluginAccessor;
    }

    @Override
    public synchronized StateServiceHolder getStateService() {
        if (stateServiceHolder == null) {
            initStateServiceHolder();
        }

        return stateServiceHolder;
    }

    private void initStateServiceHolder() {
        try {
            final Class<?> sapClass = getStateServiceFactoryClass();

            // the factory is only created when the workflow plugin is enabled and the class could be loaded
            if (sapClass != null) {
                // Built by constructor autowiring with dependency checking off. get() wraps the
                // service in a new holder, and that holder is cached.
                stateServiceHolder = ((StateServiceFactory)applicationContext.getAutowireCapableBeanFactory().createBean(StateServiceFactory.class, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false)).get();
            }
        } catch (final Exception e) {
            log.debug("Could not create SupplierAssistantHolder", e);
        }
    }

    private Class<?> getStateServiceFactoryClass() {
        try {
            final boolean isWorkflowEnabled = pluginAccessor.isPluginEnabled(CDM_PLUGIN_KEY);

            if (!isWorkflowEnabled) {
                // A disabled plugin yields null without logging, so no holder is created.
                return null;
            }

            // only load the StateServiceFactory class when the workflow plugin is enabled
            return this.getClass().getClassLoader().loadClass("com.brineren.confluence.publishing.awp.StateServiceFactory");
        } catch (final Exception e) {
            log.error("Unexpectely, the state factory service could not be loaded.", e);
            return null;
        }
    }

}
