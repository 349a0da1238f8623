package com.brineren.confluence.metadata;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.List;

/**
 * Reads the key/value metadata of a page.
 */
public interface MetadataAccessor {

    Values getValues(ContentEntityObject ceo);

    /**
     * The pairs of a page in page order, also looked up by key.
     */
    interface Values extends List<ValuePair> {
        Object get(String key);
    }

    class ValuePair {
        private final String key;
        private final String value;

        public ValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }
}
