/*
 * Two-state dashboard switch; fromString matches names case-insensitively and returns empty for
 * unknown or null text.
 */
package com.brineren.confluence.documentActions.model;

import java.util.Arrays;
import java.util.Optional;

public enum DocumentActionsDashboard {

    ENABLED,
    DISABLED;

    public static Optional<DocumentActionsDashboard> fromString(String text) {
        return Arrays.stream(DocumentActionsDashboard.values())
                .filter(data -> data.name().equalsIgnoreCase(text))
                .findFirst();
    }
}
