/*
 * Stores each metadata value as a text content property named by METADATA_KEY_PREFIX plus the
 * trimmed key. A separate property keeps a "|"-separated list of every key written, so the keys
 * can be enumerated, as MetadataExtractor does. One shared instance fetches its property manager
 * from the plugin container when the class initializes.
 */
package com.brineren.confluence.adhoclists.metadata;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.adhoclists.content.ComalaPropertiesSetManager;
import com.brineren.confluence.adhoclists.utils.PluginContainerManager;

public class MetadataMetadataAccessor implements MetadataAccessor {
    public static final String METADATA_KEY_PREFIX = "metadata.";
    public static final String METADATA_KEYS = "metadatakeys";
    public static final String METADATA_KEYS_SEPARATOR = "|";

    private static final MetadataMetadataAccessor INSTANCE = new MetadataMetadataAccessor();

    private ComalaPropertiesSetManager comalaPropertiesSetManager;

    private MetadataMetadataAccessor() {
        this.comalaPropertiesSetManager = PluginContainerManager.getComponent("comalaPropertiesSetManager", ComalaPropertiesSetManager.class);
    }

    public static MetadataMetadataAccessor getInstance() {
        return INSTANCE;
    }

    @Override
    public String getValue(AbstractPage page, String valueName) {
        String key = METADATA_KEY_PREFIX + valueName.trim();
        // Reads come from the page's latest version, while writes and the key list use the page
        // object passed in.
        String value = comalaPropertiesSetManager.getTextProperty(page.getLatestVersion(), key);
        if (value != null) {
            return value;
        } else {
            return "";
        }
    }

    @Override
    public void setValue(AbstractPage page, String key, String value) {
        key = key.trim();
        comalaPropertiesSetManager.setTextProperty(page, METADATA_KEY_PREFIX + key, value);
        addMetadataKey(page, key);
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    /**
     * Rebuilds the list from the trimmed stored keys and returns early without saving when the key
     * is already present. For example, stored "a|b" plus key "c" saves "a|b|c", while key "b"
     * saves nothing.
     */
    private void addMetadataKey(AbstractPage page, String key) {
        String keysList = comalaPropertiesSetManager.getTextProperty(page, METADATA_KEYS);
        StringBuffer newList = new StringBuffer();
        String separator = "";
        if (keysList != null) {
            String[] keys = keysList.split("\\" + METADATA_KEYS_SEPARATOR);
            for (String storedKey : keys) {
                String existingKey = storedKey.trim();
                if (existingKey.equals(key)) {
                    return;
                }
                newList.append(separator).append(existingKey);
                separator = METADATA_KEYS_SEPARATOR;
            }
        }
        newList.append(separator).append(key);
        comalaPropertiesSetManager.setTextProperty(page, METADATA_KEYS, newList.toString());
    }
}
