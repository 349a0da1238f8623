/*
 * Feeds page metadata into the search index as an Extractor2. extractText returns the values as
 * plain text, and extractFields returns them as stored, analyzed fields named by their keys. Both
 * paths act only on objects that are both Searchable and AbstractPage, and they pick the source
 * from the global configuration. For Default, a key list kept in the page's content properties
 * drives lookups through MetadataMetadataAccessor; for Scaffold, the whole storage map from
 * CustomwareMetaDataAccessor is read; any other type yields nothing. Values are stripped of basic
 * markup before indexing.
 */
package com.brineren.confluence.adhoclists.metadata;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.renderer.util.RendererUtil;
import com.brineren.confluence.adhoclists.content.ComalaPropertiesSetManager;
import com.brineren.confluence.adhoclists.model.GlobalConfig;
import com.brineren.confluence.adhoclists.module.GlobalConfigManager;
import com.google.common.collect.Sets;
import com.opensymphony.util.TextUtils;
import com.servicerocket.confluence.randombits.metadata.MetadataStorage;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class MetadataExtractor implements Extractor2 {
    private final ComalaPropertiesSetManager contentPropertyManager;
    private final GlobalConfigManager globalConfigManager;
    private final MetadataManagerAccessor metadataManagerAccessor;

    /**
     * Loaded lazily by getGlobalConfig and never refreshed, so an existing instance keeps the type
     * it first saw.
     */
    private GlobalConfig globalConfig;

    public MetadataExtractor(ComalaPropertiesSetManager contentPropertyManager, GlobalConfigManager globalConfigManager, MetadataManagerAccessor metadataManagerAccessor) {
        this.contentPropertyManager = contentPropertyManager;
        this.globalConfigManager = globalConfigManager;
        this.metadataManagerAccessor = metadataManagerAccessor;
    }

    @Override
    public StringBuilder extractText(final Object o) {
        // An empty builder is returned for objects that are not pages and for types other than
        // Default and Scaffold.
        final StringBuilder sB = new StringBuilder();
        if (o instanceof Searchable) {
            if (o instanceof AbstractPage) {
                final AbstractPage ceo = (AbstractPage) o;
                if (getGlobalConfig().getMetadataAccessorType() == GlobalConfig.MetadataAccessorType.Default) {

                    sB.append(indexMetadataMetadataText(ceo));
                } else if (getGlobalConfig().getMetadataAccessorType() == GlobalConfig.MetadataAccessorType.Scaffold) {
                    sB.append(indexScaffoldingMetadataText(ceo));
                }
            }
        }
        return sB;
    }


    @Override
    public Collection<FieldDescriptor> extractFields(final Object o) {
        final Collection<FieldDescriptor> fields = Sets.newHashSet();
        if (o instanceof Searchable) {
            if (o instanceof AbstractPage) {
                final AbstractPage ceo = (AbstractPage) o;
                if (getGlobalConfig().getMetadataAccessorType() == GlobalConfig.MetadataAccessorType.Default) {
                    fields.addAll(indexMetadataMetadataFields(ceo));
                } else if (getGlobalConfig().getMetadataAccessorType() == GlobalConfig.MetadataAccessorType.Scaffold) {
                    fields.addAll(indexScaffoldingMetadataFields(ceo));
                }
            }
        }
        return fields;
    }

    /**
     * Builds a new CustomwareMetaDataAccessor per call; if the manager cannot be obtained, its
     * IllegalStateException propagates out of extractText.
     */
    private StringBuffer indexScaffoldingMetadataText(AbstractPage ceo) {
        CustomwareMetaDataAccessor accessor = new CustomwareMetaDataAccessor(metadataManagerAccessor);
        MetadataStorage data = accessor.getStorage(ceo);

        Map<String, Object> baseMap = (data != null) ? data.getBaseMap() : null;

        // Missing storage or a missing or empty map gives empty text.
        if ((baseMap == null) || (baseMap.size() == 0)) {
            return new StringBuffer(0);
        }
        StringBuffer searchableText = new StringBuffer();
        // Only String values are indexed and other value types are skipped; each value is followed
        // by a space, so two values "a" and "b" give "a b " in map iteration order.
        for (String key : baseMap.keySet()) {
            Object value = baseMap.get(key);

            if (value != null && value instanceof String) {
                String strippedValue = RendererUtil.stripBasicMarkup((String) value);
                searchableText.append(strippedValue).append(" ");
            }
        }

        return searchableText;
    }

    private Collection<FieldDescriptor> indexScaffoldingMetadataFields(AbstractPage ceo) {
        CustomwareMetaDataAccessor accessor = new CustomwareMetaDataAccessor(metadataManagerAccessor);
        MetadataStorage data = accessor.getStorage(ceo);

        // Storage is checked for null before its map is read, and a null or empty map returns no
        // fields.
        if (data != null) {
            Map<String, Object> baseMap = data.getBaseMap();
            if ((baseMap == null) || (baseMap.size() == 0)) {
                // Collections.EMPTY_LIST is the raw immutable empty list, so callers must not add
                // to this result.
                return Collections.EMPTY_LIST;
            }
            final Collection<FieldDescriptor> fields = Sets.newHashSet();
            for (String key : baseMap.keySet()) {
                Object value = baseMap.get(key);

                if (value != null && value instanceof String) {
                    String strippedValue = RendererUtil.stripBasicMarkup((String) value);
                    fields.add(new FieldDescriptor(key, strippedValue, FieldDescriptor.Store.YES, FieldDescriptor.Index.ANALYZED));
                }
            }
            return fields;
        }
        return Collections.EMPTY_LIST;
    }

    private StringBuffer indexMetadataMetadataText(AbstractPage ceo) {
        // The key list is read from the given page object, while MetadataMetadataAccessor.getValue
        // reads values from page.getLatestVersion().
        String keysAsString = contentPropertyManager.getTextProperty(ceo, MetadataMetadataAccessor.METADATA_KEYS);

        if (!TextUtils.stringSet(keysAsString)) {
            return new StringBuffer(0);
        }
        StringBuffer searchableText = new StringBuffer();
        MetadataMetadataAccessor accessor = MetadataMetadataAccessor.getInstance();

        // The separator is escaped because split takes a regex and a bare "|" means alternation;
        // for example "colour|size" gives the keys "colour" and "size".
        String[] keys = keysAsString.split("\\" + MetadataMetadataAccessor.METADATA_KEYS_SEPARATOR);
        for (String key : keys) {
            String value = accessor.getValue(ceo, key);
            // Keys whose value TextUtils.stringSet rejects are skipped, including the "" that
            // getValue returns for an unset key.
            if (TextUtils.stringSet(value)) {
                String strippedValue = RendererUtil.stripBasicMarkup(value);
                searchableText.append(strippedValue).append(" ");
            }
        }
        return searchableText;
    }

    private Collection<FieldDescriptor> indexMetadataMetadataFields(AbstractPage ceo) {
        String keysAsString = contentPropertyManager.getTextProperty(ceo, MetadataMetadataAccessor.METADATA_KEYS);

        // No stored key list means no fields, and no value lookups are made.
        if (!TextUtils.stringSet(keysAsString)) {
            return Collections.EMPTY_LIST;
        }
        final Collection<FieldDescriptor> fields = Sets.newHashSet();
        MetadataMetadataAccessor accessor = MetadataMetadataAccessor.getInstance();

        String[] keys = keysAsString.split("\\" + MetadataMetadataAccessor.METADATA_KEYS_SEPARATOR);
        for (String key : keys) {
            String value = accessor.getValue(ceo, key);
            if (TextUtils.stringSet(value)) {
                String strippedValue = RendererUtil.stripBasicMarkup(value);
                fields.add(new FieldDescriptor(key, strippedValue, FieldDescriptor.Store.YES, FieldDescriptor.Index.ANALYZED));
            }
        }
        return fields;
    }

    public GlobalConfig getGlobalConfig() {
        if (globalConfig == null) {
            globalConfig = globalConfigManager.loadGlobalConfig();
        }
        return globalConfig;
    }
}
