// Stand-in for the host type com.atlassian.migration.app.AccessScope (App Migration Platform): the
// kinds of data an app migration may read.
package com.atlassian.migration.app;

public enum AccessScope {
    APP_DATA_OTHER,
    PRODUCT_DATA_OTHER,
    MIGRATION_TRACING_PRODUCT,
    MIGRATION_TRACING_IDENTITY
}
