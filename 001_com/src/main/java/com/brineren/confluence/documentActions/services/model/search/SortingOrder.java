/*
 * Sort directions, each carrying the short string that requests it.
 */
package com.brineren.confluence.documentActions.services.model.search;

import java.util.Arrays;
import java.util.Optional;

public enum SortingOrder {
    ASCENDING("asc"), DESCENDING("des");

    private final String value;

    SortingOrder(String value) {
        this.value = value;
    }

    /**
     * Matches "asc" or "des" ignoring case; any other text, including "desc" or null, gives an
     * empty Optional.
     */
    public static Optional<SortingOrder> fromString(String text) {
        return Arrays.stream(SortingOrder.values())
                .filter(ordering -> ordering.value.equalsIgnoreCase(text))
                .findFirst();
    }

    public String getValue() {
        return value;
    }
}
