/*
 * Fixed namespace and prefix strings used with cloud migration identifiers; toString returns the
 * raw value, so string concatenation such as USERS_KEY_PREFIX + key yields that string.
 */
package com.brineren.confluence.cloud.migration.usecases.infrastructure;

public enum MigrationNamesSpaces {

    /* Users nameSpace */
    USERS_KEY("identity:user"),
    USERS_KEY_PREFIX("confluence.userkey/"),
    CONFLUENCE_PAGES("confluence:page"),
    CONFLUENCE_BLOGPOST("confluence:blogPost"),
    CONFLUENCE_GROUP("identity:group"),
    GROUP_NAME_PREFIX("identity:group:name/");

    private final String value;

    MigrationNamesSpaces(String migrationNameSpace) {
        this.value = migrationNameSpace;
    }

    public String getValue() { return value; }

    @Override
    public String toString() {
        return getValue();
    }
}
