package com.brineren.confluence.adhoc.dao;

import java.util.List;

/**
 * Looks up Bandana keys of a space (or of the global context) by pattern.
 */
public interface BandanaKeysDao
{
	List<String> getKeys(String spaceKey, String keyPattern);

	List<String> getKeysNotNull(String spaceKey, String keyPattern);

	int getNumberOfEntriesWithValuePattern(String keyPattern, String pattern);
}
