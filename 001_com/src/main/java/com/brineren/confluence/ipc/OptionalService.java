/*
 * Base class that tracks an OSGi service of a given type, which may be registered after this bean
 * is created. The constructor opens the tracker against the bundle that loaded the concrete
 * subclass, and Spring's destroy call closes it.
 */
package com.brineren.confluence.ipc;

import com.google.common.base.Preconditions;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;
import org.springframework.beans.factory.DisposableBean;

/**
 * Marker base class for optional consumable OSGi services not necessarily published at load time
 */
public abstract class OptionalService<T> implements DisposableBean
{
	private final Class<T>	type;
	private ServiceTracker	tracker;

	public OptionalService(final Class<T> type)
	{
		this.type = Preconditions.checkNotNull(type, "type");

		final BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();

		tracker = new ServiceTracker(bundleContext, type.getName(), null);
		tracker.open();
	}

	/**
	 * Returns null while no matching service is registered, so callers must check the result
	 * before using it.
	 */
	protected final T getService()
	{
		return type.cast(tracker.getService());
	}

	@Override
	public final void destroy()
	{
		tracker.close();
	}
}
