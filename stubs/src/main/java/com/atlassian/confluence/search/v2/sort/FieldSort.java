// Stand-in for the host type com.atlassian.confluence.search.v2.sort.FieldSort: a sort on an index field,
// its values compared as the type says.
package com.atlassian.confluence.search.v2.sort;

import com.atlassian.confluence.search.v2.SearchSort;

public class FieldSort implements SearchSort {

    private final String fieldName;
    private final Type type;
    private final Order order;

    public FieldSort(String fieldName, Type type, Order order) {
        this.fieldName = fieldName;
        this.type = type;
        this.order = order;
    }

    @Override
    public String getKey() {
        return "field";
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public Order getOrder() {
        return order;
    }
}
