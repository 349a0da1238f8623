/*
 * Stores and reads named workflow values for a page. A write goes to a text content property named
 * "metadata." plus the trimmed name, and also adds the name to a pipe-separated index kept in
 * "metadatakeys"; a removal deletes the property and drops the name from that index. A read tries
 * that content property first, then the page's Atlassian metadata map, and otherwise returns an
 * empty string, so callers never get null.
 */
package com.brineren.confluence.ipc;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.metadata.atlassian.AtlassianMetadataAccessor;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Workflow value get/set. Supports setting plain content properties and metadata
 */
public class MetadataValueAccessor implements ValueAccessor {
	
	private static final Logger log = Logger.getLogger(MetadataValueAccessor.class);
	
    /**
     * Prefix that keeps workflow values apart from other content properties; names in the index
     * are stored without it.
     */
    private static final String METADATA_KEY_PREFIX = "metadata.";
    /**
     * Property holding the pipe-separated names written through setValue, for example
     * "status|owner".
     */
    private static final String METADATA_KEYS = "metadatakeys";
    
    private final ContentPropertyManager contentPropertyManager;
    private final AtlassianMetadataAccessor atlassianMetadataAccessor;

    public MetadataValueAccessor(final ContentPropertyManager contentPropertyManager,
    		final AtlassianMetadataAccessor atlassianMetadataAccessor) {
        this.contentPropertyManager = contentPropertyManager;
        this.atlassianMetadataAccessor = atlassianMetadataAccessor;
    }

    /**
     * Names are trimmed, so " owner " and "owner" read the same property. The property is read
     * from the page's latest version, and any non-null text, even an empty one, wins over
     * Atlassian metadata.
     */
    public String getValue(AbstractPage page, String valueName) {
    	valueName = valueName.trim();
    	// first we look for a basic content property
        final String key = METADATA_KEY_PREFIX + valueName;
    	String value = contentPropertyManager.getTextProperty(page.getLatestVersion(), key);
        if(value != null){
        	return value;
        }

        // if a value property could not be found, look for an Atlassian  metadata value
        value = getAtlassianMetadataValue(page, valueName);
        
        if(value != null){
        	return value;
        }

        // if nothing could be found, return an empty string
        return "";
    }
    
    private String getAtlassianMetadataValue(final AbstractPage page, final String valueName) 
    {
    	// Atlassian metadata values are keyed by the HTML-escaped name, so a name like "a&b" is
    	// looked up as "a&amp;b".
    	String escapedValueName = StringEscapeUtils.escapeHtml4(valueName);
    	Object value = atlassianMetadataAccessor.getValues(page).get(escapedValueName);
    	if(value != null){
    		return value.toString();
    	}
    	return null;
    }

    /**
     * Writes the value first, then records the name; addMetadataKey leaves the index alone when
     * the name is already listed.
     */
    public void setValue(AbstractPage page, String key, String value) {
      key = key.trim();
      contentPropertyManager.setTextProperty(page, METADATA_KEY_PREFIX + key, value);
      addMetadataKey(page, key);
    }
    
    public void removeValue(AbstractPage page, String key) {
      key = key.trim();
      contentPropertyManager.removeProperty(page, METADATA_KEY_PREFIX + key);
      removeMetadataKey(page, key);
    }

    /**
     * Rebuilds the index with each entry trimmed and the new name at the end, so "a|b" plus "c"
     * gives "a|b|c". The early return on a match means repeated setValue calls for one name list
     * it only once.
     */
    private void addMetadataKey(AbstractPage page, String key) {
      String keysList = contentPropertyManager.getTextProperty(page, METADATA_KEYS);
      StringBuffer newList = new StringBuffer();
      String separator = "";
      if(keysList !=null){
        String[] keys = keysList.split("\\|");
        for(String item : keys){
	        String existingKey = item.trim();
	        if (existingKey.equals(key))
	          return;
	        newList.append(separator).append(existingKey);
	        separator = "|";
        }
      }
      newList.append(separator).append(key);
      contentPropertyManager.setTextProperty(page, METADATA_KEYS, newList.toString());
    }

    /**
     * Keeps every entry except the name, so "a|b|c" minus "b" gives "a|c". The property is
     * rewritten even when the name was absent, and a missing index is written as an empty string.
     */
    private void removeMetadataKey(AbstractPage page, String key) {
      String keysList = contentPropertyManager.getTextProperty(page, METADATA_KEYS);
      StringBuffer newList = new StringBuffer();
      String separator = "";
      if(keysList !=null){
        String[] keys = keysList.split("\\|");
        for(String item : keys){
	        String existingKey = item.trim();
	        if (!existingKey.equals(key)){
	          newList.append(separator).append(existingKey);
	          separator = "|";
	        }
        }
      }
      contentPropertyManager.setTextProperty(page, METADATA_KEYS, newList.toString());
    }
}
