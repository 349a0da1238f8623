/*
 * Contract for starting the read confirmation migration and returning its task id.
 */
package com.brineren.confluence.upgrade.readConfirmation.migration;

import com.atlassian.confluence.util.longrunning.LongRunningTaskId;

public interface ReadConfirmationDataMigration {
    LongRunningTaskId launchMigrationTask() throws Exception;
}
