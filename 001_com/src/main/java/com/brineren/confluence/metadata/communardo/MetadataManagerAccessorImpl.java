/*
 * Builds the Communardo metadata holder on first use, and only when the workflows feature manager
 * says this is the workflows app. getMetadataManager is synchronized: it checks that flag, then
 * calls initMetadataManager while the cached holder is null. getMetadataManagerClass first loads a
 * Communardo class through this class's loader as a probe, and only then loads the factory class
 * by name; it returns null if either load fails. Any failure is logged and leaves the holder null,
 * so the next call tries again.
 */
package com.brineren.confluence.metadata.communardo;

import com.brineren.confluence.license.WorkflowsFeatureManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

/**
 * Implementation of {@link MetadataManagerAccessor} which checks whether Communardo
 * Metadata is installed. Will instantiate {@link MetadataManagerFactory} which hosts the link to the communardo code.
 */
public class MetadataManagerAccessorImpl implements MetadataManagerAccessor
{
	private static final Logger log = LoggerFactory.getLogger(MetadataManagerAccessorImpl.class);

	private final ApplicationContext applicationContext;
	/**
	 * Null until a creation succeeds, and null again never; no holder is cached while the
	 * workflows check fails.
	 */
	private MetadataManagerHolder metadataManagerHolder;

	private WorkflowsFeatureManager workflowsFeatureManager;

	public MetadataManagerAccessorImpl(final ApplicationContext applicationContext, WorkflowsFeatureManager workflowsFeatureManager)
	{
		this.applicationContext = applicationContext;
		this.workflowsFeatureManager = workflowsFeatureManager;
	}

	private void initMetadataManager()
	{
		try
		{
			final Class<?> metadataManagerClass = getMetadataManagerClass();
			if (metadataManagerClass != null)
			{
				// Spring builds the factory with constructor autowiring and no dependency check;
				// the holder kept is whatever the factory's get() returns, which may itself be
				// null.
				metadataManagerHolder = ((MetadataManagerFactory) applicationContext.getAutowireCapableBeanFactory().createBean(metadataManagerClass, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false)).get();
			}
		}
		catch (final Exception e)
		{
			log.error("Could not create MetadataManagerHolder", e);
		}
	}

	private Class<?> getMetadataManagerClass()
	{
		try
		{
			// fails when the Communardo Metadata classes are not available
			getClass().getClassLoader().loadClass("com.communardo.confluence.metadata.service.MetadataManager");

			// Reached only after the probe load succeeds, so a null return always means one of the
			// two loads threw.
			return getClass().getClassLoader().loadClass("com.brineren.confluence.metadata.communardo.MetadataManagerFactory");
		}
		catch (Exception e)
		{
			// Logged at info rather than error because a missing plugin is an expected case; the
			// caller then skips bean creation.
			log.info("The necessary supplier class is unavailable.");
			return null;
		}
	}

	/**
	 * Synchronized so concurrent callers cannot both run initMetadataManager and overwrite each
	 * other's holder.
	 */
	@Override
	public synchronized MetadataManagerHolder getMetadataManager()
	{
		if (!workflowsFeatureManager.isWorkflowsApp())
		{
			return null;
		}

		if (metadataManagerHolder == null)
		{
			initMetadataManager();
		}

		return metadataManagerHolder;
	}
}
