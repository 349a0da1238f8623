/*
 * Contract for pre-migration checks on the old read-confirmation table, each returning its result
 * or its failure as an Either.
 */
package com.brineren.confluence.upgrade.readConfirmation.migration.status;

import com.atlassian.fugue.Either;

public interface ReadConfirmationMigrationStatusManager {

    Either<Integer, Exception> getNumberOfRecordToMigrate();

    Either<Boolean, Exception> isPreviousTableAvailable();
}
