/*
 * Stores named metadata values as text properties on a content object, each under "metadata." plus
 * the trimmed name, and keeps one more property listing the names joined by '|'. Setting a value
 * writes its property, appends the name to that list if absent, then reindexes the object. Reading
 * names splits the list apart again.
 */
package com.brineren.confluence.utils;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.brineren.confluence.checklists.content.ComalaPropertiesSetManager;

import java.util.Arrays;
import java.util.List;

public class DefaultMetadataSerializer implements MetadataSerializer {
	public static final String METADATA_KEY = "metadata.";
	public static final String METADATA_NAMES_KEY = "metadatakeys";
	public static final char METADATA_KEYS_SEPARATOR = '|';

	private final ComalaPropertiesSetManager contentPropertyManager;
	private final ConfluenceIndexer indexer;

	public DefaultMetadataSerializer(ComalaPropertiesSetManager contentPropertyManager, ConfluenceIndexer indexer) {
		this.contentPropertyManager = contentPropertyManager;
		this.indexer = indexer;
	}


	/**
	 * For example, " status " becomes the key "metadata.status".
	 */
	private String makeMetadataKey(String valueName) {
        return METADATA_KEY + valueName.trim();
    }

	@Override
	public String[] getMetadataNames(final ContentEntityObject ceo) {
		String metadataKeysString = this.getMetadataNamesString(ceo);
		// if no names were stored, we can assume no metadata exists
		if (metadataKeysString == null || metadataKeysString.length() == 0)
			return new String[0];

		// The separator is escaped because '|' alone means alternation in a regex; "a|b" yields
		// ["a", "b"].
		return metadataKeysString.split("\\" + METADATA_KEYS_SEPARATOR);
	}
	
	@Override
	public String getMetadataNamesString(final ContentEntityObject ceo) {
		return contentPropertyManager.getTextProperty(ceo, METADATA_NAMES_KEY);
	}

	private void registerMetadataName(final ContentEntityObject ceo, final String valueName) {
		String metadataNamesString = contentPropertyManager.getTextProperty(ceo, METADATA_NAMES_KEY);
		String newMetadataNamesString = addMetadataName(metadataNamesString, valueName);

		// The names property is rewritten only when the list actually gained a name.
		if (!newMetadataNamesString.equals(metadataNamesString)) {
			contentPropertyManager.setTextProperty(ceo, METADATA_NAMES_KEY, newMetadataNamesString);
		}
	}
	
	@Override
	public String addMetadataName(final String namesString, final String name) {
		if (name == null || name.length() == 0)
			return namesString;
		
		if (namesString == null || namesString.length() == 0)
			return name;
		
		// Splitting gives whole names, so "ab" is not treated as present in "abc|d".
		List<String> names = Arrays.asList(namesString.split("\\" + DefaultMetadataSerializer.METADATA_KEYS_SEPARATOR));
		// For example, "a|b" plus "c" gives "a|b|c", while "a|b" plus "b" comes back unchanged.
		if (!names.contains(name))
			return namesString + DefaultMetadataSerializer.METADATA_KEYS_SEPARATOR + name;
		
		return namesString;
	}
	
	@Override
	public String getMetadataValue(final ContentEntityObject ceo, final String valueName) {
		String key = makeMetadataKey(valueName);
		return contentPropertyManager.getTextProperty(ceo, key);
	}
	
	@Override
	public void setMetadataValue(final ContentEntityObject ceo, final String valueName, final String value) {
		String key = makeMetadataKey(valueName);
		contentPropertyManager.setTextProperty(ceo, key, value);
		registerMetadataName(ceo, valueName);
		// Reindexing follows both property writes, so search sees the new value and the updated
		// names list together.
		indexer.reIndex(ceo);
	}
}
