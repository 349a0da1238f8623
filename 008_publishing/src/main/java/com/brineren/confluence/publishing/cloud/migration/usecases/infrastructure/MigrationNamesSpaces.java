/*
 * Lists the migration namespaces for Confluence pages and spaces, each carrying a string
 * identifier.
 */
package com.brineren.confluence.publishing.cloud.migration.usecases.infrastructure;

public enum MigrationNamesSpaces {

    CONFLUENCE_PAGES("confluence:page"),
    CONFLUENCE_SPACES("confluence:space");

    private final String value;
    private MigrationNamesSpaces(String migrationNameSpace){
        this.value = migrationNameSpace;
    }
    public String getValue(){
        return value;
    }

    /**
     * A constant prints as its namespace string, for example "confluence:page".
     */
    @Override
    public String toString(){
        return this.getValue();
    }
}
