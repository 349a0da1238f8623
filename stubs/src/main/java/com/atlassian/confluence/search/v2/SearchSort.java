// Stand-in for the host type com.atlassian.confluence.search.v2.SearchSort: how search results are ordered.
package com.atlassian.confluence.search.v2;

public interface SearchSort {

    enum Order { ASCENDING, DESCENDING }

    enum Type { STRING, LONG, INTEGER, DOUBLE, FLOAT }

    String getKey();

    Order getOrder();

    /**
     * The index field whose values are compared (the key, unless the sort says otherwise).
     */
    default String getFieldName() {
        return getKey();
    }

    default Type getType() {
        return Type.STRING;
    }
}
