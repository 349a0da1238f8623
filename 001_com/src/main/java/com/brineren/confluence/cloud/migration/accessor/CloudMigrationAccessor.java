/*
 * Reads and stores the migration task record of a space, and isPerSpace picks which record where
 * an implementation uses it.
 */
package com.brineren.confluence.cloud.migration.accessor;

import com.brineren.confluence.cloud.migration.tasks.MigrationTaskRecord;

public interface CloudMigrationAccessor {

    MigrationTaskRecord getMigrationTaskStatus(String spaceKey, boolean isPerSpace);

    void setMigrationTaskStatus(String spaceKey, MigrationTaskRecord status, boolean isPerSpace);

}
