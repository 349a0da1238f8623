/*
 * Lists and counts Bandana keys in a context that start with a given prefix, optionally keeping
 * only keys whose value is non-null or whose value's string form starts with a second prefix. Key
 * enumeration goes through a getKeys(BandanaContext) method located by reflection on the manager's
 * runtime class when the object is built. If that lookup failed, every public method yields an
 * empty list or zero, because the private helper catches the failure and returns no keys.
 */
package com.brineren.confluence.adhoc.dao;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class DefaultBandanaKeysDao implements BandanaKeysDao
{
	private static final Logger log = Logger.getLogger(DefaultBandanaKeysDao.class);

	private final BandanaManager bandanaManager;

	private Method getKeysMethod;

	public DefaultBandanaKeysDao(BandanaManager bandanaManager)
	{
		this.bandanaManager = bandanaManager;
		try
		{
			// getMethod finds only public methods, inherited ones included; any failure leaves the
			// field null, which later surfaces as a caught exception in the helper.
			getKeysMethod = bandanaManager.getClass().getMethod("getKeys", BandanaContext.class);
		}
		catch (Exception e)
		{
			getKeysMethod = null;
		}
	}

	@Override
	public List<String> getKeys(String spaceKey, String keyPattern)
	{
		List<String> keys = new ArrayList<String>();
		// startsWith with an empty pattern matches every key; pattern "a." keeps "a.b" but not
		// "b.a".
		for (String key : getKeys(new ConfluenceBandanaContext(spaceKey)))
		{
			if (key.startsWith(keyPattern))
			{
				keys.add(key);
			}
		}
		return keys;
	}

	@Override
	public List<String> getKeysNotNull(String spaceKey, String keyPattern)
	{
		List<String> keys = new ArrayList<String>();
		ConfluenceBandanaContext context = new ConfluenceBandanaContext(spaceKey);
		for (String key : getKeys(context))
		{
			// The && means the value is fetched only for keys that already match the prefix.
			if (key.startsWith(keyPattern) && bandanaManager.getValue(context, key) != null)
			{
				keys.add(key);
			}
		}
		return keys;
	}

	@Override
	public int getNumberOfEntriesWithValuePattern(String keyPattern, String pattern)
	{
		// Unlike the other two methods, this one reads from a context built without a space key.
		ConfluenceBandanaContext context = new ConfluenceBandanaContext();
		int count = 0;
		for (String key : getKeys(context))
		{
			if (key.startsWith(keyPattern))
			{
				Object value = bandanaManager.getValue(context, key);
				// Values are compared through toString, so pattern "x" counts a value "xyz" but
				// skips null values.
				if (value != null && value.toString().startsWith(pattern))
				{
					count++;
				}
			}
		}
		return count;
	}

	private Iterable<String> getKeys(BandanaContext bandanaContext)
	{
		try
		{
			// Unchecked cast: the returned elements are assumed to be Strings.
			return (Iterable<String>) getKeysMethod.invoke(bandanaManager, bandanaContext);
		}
		catch (Exception e)
		{
			log.error("", e);
		}
		// Reached when the method is missing or the call throws, so callers see an empty key set.
		return Collections.<String>emptyList();
	}
}
