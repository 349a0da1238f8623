/*
 * Adapts the container's "cacheManager" component to the CacheManager and Cache interfaces through
 * reflection, so no compile-time type of that component is needed. getCache calls the component's
 * getCache method and wraps the object it returns. The wrapper passes each call to the matching
 * public method, and any exception, including one thrown by the target, comes back wrapped in a
 * RuntimeException.
 */
package com.brineren.confluence.workflow.wrappers.caching;

import com.atlassian.spring.container.ContainerManager;

import java.lang.reflect.Method;

public class WrappedCacheManager
	implements CacheManager
{
	/**
	 * Resolved once from the first cache's class and then reused for every cache handed out
	 * afterwards.
	 */
	private static Method getNameMethod, getMethod, putMethod, removeMethod, removeAllMethod;

	public Cache getCache(String name)
	{
		Object cacheManager = ContainerManager.getComponent("cacheManager");
		if(cacheManager == null)
			throw new RuntimeException("cannot get cacheManager");
		else
		{
			try
			{
				Method m = cacheManager.getClass().getMethod("getCache", String.class);
				Object cache = m.invoke(cacheManager, name);
				// The class lock makes sure only one thread runs initMethods, so the five fields
				// are filled together.
				synchronized(WrappedCacheManager.class)
				{
					if(getNameMethod == null)
						initMethods(cache.getClass());
				}
				return new WrappedCache(cache);
			}
			catch(Exception e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	private void initMethods(Class cacheClass)
	{
		try
		{
			getNameMethod = cacheClass.getMethod("getName");
			getMethod = cacheClass.getMethod("get", Object.class);
			putMethod = cacheClass.getMethod("put", Object.class, Object.class);
			removeMethod = cacheClass.getMethod("remove", Object.class);
			removeAllMethod = cacheClass.getMethod("removeAll");
		}
		catch(NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Inner class, so it reads the static Method fields set by initMethods; getCache always sets
	 * them before it creates an instance.
	 */
	private class WrappedCache
		implements Cache
	{
		private Object cache;

		private WrappedCache(Object cache)
		{
			this.cache = cache;
		}
	
		public String getName()
		{
			try
			{
				return (String)getNameMethod.invoke(cache);
			}
			catch(Exception e)
			{
				throw new RuntimeException(e);
			}
		}

		public Object get(Object key)
		{
			try
			{
				return getMethod.invoke(cache, key);
			}
			catch(Exception e)
			{
				throw new RuntimeException(e);
			}
		}

		public void put(Object key, Object value)
		{
			try
			{
				putMethod.invoke(cache, key, value);
			}
			catch(Exception e)
			{
				throw new RuntimeException(e);
			}
		}
		public void remove(Object key)
		{
			try
			{
				removeMethod.invoke(cache, key);
			}
			catch(Exception e)
			{
				throw new RuntimeException(e);
			}
		}
		public void removeAll()
		{
			try
			{
				removeAllMethod.invoke(cache);
			}
			catch(Exception e)
			{
				throw new RuntimeException(e);
			}
		}
	}
}
