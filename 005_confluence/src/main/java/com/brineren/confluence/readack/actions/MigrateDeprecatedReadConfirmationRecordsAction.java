/*
 * Space action that prepares and launches the migration of deprecated read-confirmation records.
 * askForMigrationConfirmation loads the stored migration state from Bandana, or starts a PENDING
 * one. It then checks whether the previous table is available and, if so, counts the records still
 * to migrate. Any exception message from either check goes into previousTablesErrors for the view.
 * execute launches the migration as a long-running task whose id is exposed through getTaskId.
 * Access needs the base space permission plus either application or space administration.
 */
package com.brineren.confluence.readack.actions;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.fugue.Either;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;
import com.brineren.confluence.upgrade.readConfirmation.migration.ReadConfirmationDataMigration;
import com.brineren.confluence.upgrade.readConfirmation.migration.status.ReadConfirmationMigrationStatusManager;
import com.brineren.confluence.upgrade.readConfirmation.migration.status.ReadConfirmationMigrationTableCheck;
import com.brineren.confluence.upgrade.readConfirmation.migration.status.ReadConfirmationMigrationTableCheck.MigrationState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrateDeprecatedReadConfirmationRecordsAction extends AbstractSpaceAction
{

    private static final Logger log = LoggerFactory.getLogger(MigrateDeprecatedReadConfirmationRecordsAction.class);

    private LongRunningTaskId longRunningTaskId;
    private ReadConfirmationDataMigration readConfirmationDataMigration;
    private ReadConfirmationMigrationStatusManager readConfirmationMigrationStatusManager;
    private BandanaManager bandanaManager;
    /**
     * Set only inside countRecords; it stays false when the availability check itself fails.
     */
    private boolean tableExist = false;
    private MigrationState migrationStatus;
    /**
     * Message of the last failed check; an empty string means no failure was recorded.
     */
    private String previousTablesErrors = "";

    public String askForMigrationConfirmation()
    {
        // A missing entry yields null, which is replaced by a fresh PENDING state below.
        migrationStatus = (MigrationState) this.bandanaManager.getValue(BrinerenBandanaContext.BRINEREN_CONTEXT, "com.brineren.workflows.readConfirmation.migration", false);

        if (this.migrationStatus == null){
            migrationStatus = new MigrationState(ReadConfirmationMigrationTableCheck.MigrationState.STATUS.PENDING);
        }

        Either<Boolean,Exception> previousTableAvailable = readConfirmationMigrationStatusManager.isPreviousTableAvailable();
        // The left side carries availability and the right side the exception. Each projection's
        // map runs only when that side is present, so either countRecords runs or the error
        // message is captured, never both. The mapped results are discarded; only the side effects
        // matter.
        previousTableAvailable.
                left().map( value -> countRecords(value)).
                right().map( value -> previousTablesErrors = value.getMessage());
        return SUCCESS;
    }

    public String execute()
    {
        try
        {
            // The returned id is kept so getTaskId can hand it to the view.
            this.longRunningTaskId = readConfirmationDataMigration.launchMigrationTask();

            log.info("Running ReadConfirmation Migration task with id {} ", this.longRunningTaskId.asLongTaskId());
        }
        catch(Exception e)
        {
            log.error("Error executing Read Conformation Migration task", e);
            // The localized prefix is joined directly to the exception's message.
            addActionError(getText("awp.space.readConfirmationMigration.completed.error") + e.getMessage());
            return ERROR;
        }
        return SUCCESS;
    }

    /**
     * Records availability and, only when the table exists, requests the record count. A failed
     * count stores its message; a successful one updates the migration status. The input is
     * returned unchanged so the method fits Either.map.
     */
    private Boolean countRecords(Boolean tableIsAvailable)
    {
        tableExist = tableIsAvailable;
        if (tableExist){
            Either<Integer, Exception> count = readConfirmationMigrationStatusManager.getNumberOfRecordToMigrate();
            count.
                    right().map( value ->  previousTablesErrors = value.getMessage() ).
                    left().map( value -> updateMigrationStatus(value));
        }
        return tableIsAvailable;
    }

    /**
     * Needs migrationStatus already set, which askForMigrationConfirmation guarantees. Any value,
     * even null or 0, is taken when no count is stored. A stored count is replaced only by a
     * non-null, non-zero value. For example, stored 120 and new 0 keeps 120, while stored 120 and
     * new 45 gives 45.
     */
    private Integer updateMigrationStatus(Integer integer)
    {
        if (this.migrationStatus.getNumRecords() == null){
            this.migrationStatus.setNumRecords(integer);
        } else {
            // The null check must come first, because comparing with 0 unboxes the Integer.
            if ((integer != null) && (integer != 0))
                this.migrationStatus.setNumRecords(integer);
        }
        return integer;
    }

    /**
     * Empty until execute has launched a task, and still empty if launching failed.
     */
    public String getTaskId() {
        if (this.longRunningTaskId != null)
            return this.longRunningTaskId.toString();
        else
            return "";
    }

    private boolean isConfluenceAdministrator()
    {
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }

    @Override
    public boolean isPermitted() {
        // Space administration alone is enough when the user is not an application administrator,
        // but the superclass check must pass either way.
        return super.isPermitted() && (isConfluenceAdministrator() || permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, getSpace()));
    }

    public void setReadConfirmationDataMigration(ReadConfirmationDataMigration readConfirmationDataMigration) {
        this.readConfirmationDataMigration = readConfirmationDataMigration;
    }

    public void setReadConfirmationMigrationStatusManager(ReadConfirmationMigrationStatusManager readConfirmationMigrationStatusManager) {
        this.readConfirmationMigrationStatusManager = readConfirmationMigrationStatusManager;
    }

    public void setBandanaManager(BandanaManager bandanaManager)
    {
        this.bandanaManager = bandanaManager;
    }

    public boolean isTableExist() {
        return tableExist;
    }

    public MigrationState getMigrationStatus() {
        return migrationStatus;
    }

    public void setMigrationStatus(MigrationState migrationStatus) {
        this.migrationStatus = migrationStatus;
    }

    public String getPreviousTablesErrors()
    {
        return previousTablesErrors;
    }
}
