package com.brineren.confluence.remotepublishing.utils.enums;

/**
 * Dark features of the remote publishing plug-in.
 */
public enum DarkFeatureKey {
    APP_LINK("com.brineren.remotepublishing.applink");

    private final String key;

    DarkFeatureKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
