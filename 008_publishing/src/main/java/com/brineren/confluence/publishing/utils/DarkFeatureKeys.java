/*
 * Maps each constant to a dotted key string. toString returns that key, and equalsName compares a
 * raw string to it exactly and case-sensitively.
 */
package com.brineren.confluence.publishing.utils;

public enum DarkFeatureKeys {
    DIAGRAMS_LINKS_UPDATE("com.brineren.publishing.diagrams.update-links"),
    MIGRATION_STATUS_SETTINGS("com.brineren.publishing.migration.map.status.settings");

    private final String name;

    @Override
    public String toString() {
        return this.name;
    }

    DarkFeatureKeys(String name) {
        this.name = name;
    }

    public boolean equalsName(String otherName) {
        return name.equals(otherName);
    }
}
