/*
 * Counts restriction-change events per user and page in a remote, copy-replicated cache to spot an
 * event loop. Each hasExceededThreshold call first reloads the limits from configuration, floors
 * both at 20, and rebuilds the cache when either limit changed. It then increments the counter for
 * the key "user:pageId". Once a count passes maxRequests it returns true without storing, and
 * entries expire once unread for thresholdInSeconds.
 */
package com.brineren.confluence.workflow;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.cache.ManagedCache;
import com.brineren.confluence.workflow.model.WorkflowConfiguration;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A watchdog mechanism to stop Workflow page restriction change event loops
 */

public class InfiniteLoopWatchdog
{

	private static final Logger log = LoggerFactory.getLogger(InfiniteLoopWatchdog.class);
	private Cache<String, Integer> cache;
	private int thresholdInSeconds;
	private int maxRequests;
	/**
	 * Highest counter reached on any key, raised by one whenever a counter exceeds it; used only
	 * for logging and getMaxCount.
	 */
	private int maxCount = 0;
	private final WorkflowConfigurationManager workflowConfigurationManager;
	private final CacheManager cacheManager;


	public InfiniteLoopWatchdog(final CacheManager cacheManager, final WorkflowConfigurationManager workflowConfigurationManager)
	{
		this.cacheManager = cacheManager;
		this.workflowConfigurationManager = workflowConfigurationManager;
	}

	/**
	 * Also applies the expiry through the managed cache, so a cache already registered under this
	 * name picks up the new threshold as well.
	 */
	private Cache<String, Integer> createCache(int thresholdInSeconds)
	{
		Cache<String, Integer> newCache = cacheManager.getCache(InfiniteLoopWatchdog.class.getName() + "_FOR_SECURITY_CONTROL",
			null,
			new CacheSettingsBuilder().remote().replicateViaCopy().expireAfterAccess(thresholdInSeconds, TimeUnit.SECONDS).build());
		ManagedCache managedCache = cacheManager.getManagedCache(newCache.getName());
		if (managedCache != null)
		{
			managedCache.updateExpireAfterAccess(thresholdInSeconds, TimeUnit.SECONDS);
		}
		return newCache;
	}

	/**
	 * With maxRequests at 20, calls 1 to 20 store counts 1 to 20 and return false. Call 21
	 * computes 21, which exceeds 20, so it returns true and leaves the stored count at 20. Later
	 * calls keep returning true until the key goes unread for thresholdInSeconds.
	 */
	public boolean hasExceededThreshold(String user, String pageId)
	{
		checkWorkflowConfigurationValues();
		String key = user + ":" + pageId;
		// A key with no entry counts as zero.
		int counter = cache.get(key) != null ? cache.get(key) : 0;
		counter++;
		if (counter > maxCount) {
			maxCount++;
			log.info("Max count reached " + maxCount + " on key " + key);
		}
		if (counter > maxRequests)
		{
			log.info("Max requests reached " + maxRequests + " on key " + key);
			return true;
		}
		else
		{
			cache.put(key, counter);
		}
		return false;
	}

	/**
	 * A configured threshold of 5 becomes 20 while 60 stays 60, and the event limit is floored the
	 * same way. The comparison runs before the setters so it sees the previous values; the first
	 * call always builds the cache because it is still null.
	 */
	private void checkWorkflowConfigurationValues()
	{
		WorkflowConfiguration workflowConfiguration = workflowConfigurationManager.getConfiguration();
		int newThreshold = Math.max(workflowConfiguration.getThresholdInSeconds(),
			20);
		int newMaxEvents = Math.max(workflowConfiguration.getMaxEvents(),
			20);
		if (cache == null || thresholdInSeconds != newThreshold || maxRequests != newMaxEvents) {
			cache = createCache(newThreshold);
		}

		setThresholdInSeconds(newThreshold);
		setMaxRequests(newMaxEvents);
	}

	public void setThresholdInSeconds(int thresholdInSeconds)
	{
		this.thresholdInSeconds = thresholdInSeconds;
	}

	public int getThresholdInSeconds()
	{
		return thresholdInSeconds;
	}

	public void setMaxRequests(int maxRequests)
	{
		this.maxRequests = maxRequests;
	}

	public int getMaxRequests()
	{
		return maxRequests;
	}

	public int getMaxCount()
	{
		return maxCount;
	}
}
