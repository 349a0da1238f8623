/*
 * Holds two property key strings and a colon separator. toString returns the stored string rather
 * than the constant name, so the constants can be concatenated directly.
 */
package com.brineren.confluence.util.keys;

public enum UpgradePropertiesKeys {
    APPLICATION_CURRENT_VERSION("com.brineren.plugin.currentversion"),
    NEW_INSTALL_KEY("com.brineren.plugin.newinstall"),
    KEY_SEPARATOR(":"),;
    private final String value;

    UpgradePropertiesKeys(String keyValue) {
        value = keyValue;
    }

    public String toString() {
        return this.value;
    }
}
