// Stand-in for the host type com.atlassian.confluence.plugins.index.api.FieldDescriptor: one field (name and
// value) that an extractor adds to a content's search index document.
package com.atlassian.confluence.plugins.index.api;

public class FieldDescriptor {

    public enum Store { YES, NO }

    public enum Index { NO, ANALYZED, NOT_ANALYZED }

    private final String name;
    private final String value;
    private final Store store;
    private final Index index;

    public FieldDescriptor(String name, String value, Store store, Index index) {
        this.name = name;
        this.value = value;
        this.store = store;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public Store getStore() {
        return store;
    }

    public Index getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
