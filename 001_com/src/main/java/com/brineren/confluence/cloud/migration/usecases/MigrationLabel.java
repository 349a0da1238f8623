/*
 * Fixed set of migration kinds, each carrying the lowercase string that processors read through
 * getLabel and write into Migration.label.
 */
package com.brineren.confluence.cloud.migration.usecases;

/**
 * Labels used for the migration
 */
public enum  MigrationLabel {
    SPACE_WORKFLOW("spaceworkflow"),
    PAGE_ACTIVITY("pageactivity"),
    CSV_ACTIVITY("csvactivity"),
    GLOBAL_WORKFLOW("globalworkflow"),
    METADATA("metadata");

    private final String label;

    MigrationLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
