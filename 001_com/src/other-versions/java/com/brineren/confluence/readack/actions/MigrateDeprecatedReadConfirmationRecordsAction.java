/*
 * Space action that confirms and then starts the read-confirmation data migration.
 * askForMigrationConfirmation loads the stored MigrationState from Bandana, or creates a PENDING
 * one, then asks the status manager whether the previous table exists. If it does, it asks how
 * many records remain and may update the state's count. Each lookup returns an Either whose right
 * side is an exception; its message is kept in previousTablesErrors. execute launches the
 * long-running migration task and keeps its id. The view reads the outcome through the getters,
 * and the dependencies arrive through setters.
 */
package com.brineren.confluence.readack.actions;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.fugue.Either;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;
import com.brineren.confluence.upgrade.readConfirmation.migration.ReadConfirmationDataMigration;
import com.brineren.confluence.upgrade.readConfirmation.migration.status.ReadConfirmationMigrationStatusManager;
import com.brineren.confluence.upgrade.readConfirmation.migration.status.ReadConfirmationMigrationTableCheck;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrateDeprecatedReadConfirmationRecordsAction extends AbstractSpaceAction
{
	private final Logger log = LoggerFactory.getLogger(MigrateDeprecatedReadConfirmationRecordsAction.class);
	private LongRunningTaskId longRunningTaskId;
	private ReadConfirmationDataMigration readConfirmationDataMigration;
	private ReadConfirmationMigrationStatusManager readConfirmationMigrationStatusManager;
	private BandanaManager bandanaManager;
	/**
	 * Set only by countRecords; stays false when the availability check returns an exception.
	 */
	private boolean tableExist = false;
	private ReadConfirmationMigrationTableCheck.MigrationState migrationStatus;
	/**
	 * Empty unless a lookup returned an exception; holds the message of the last one.
	 */
	private String previousTablesErrors = "";

	public String askForMigrationConfirmation()
	{
		// The cast assumes that anything stored under this key is a MigrationState.
		migrationStatus = (ReadConfirmationMigrationTableCheck.MigrationState) bandanaManager.getValue(BrinerenBandanaContext.BRINEREN_CONTEXT, "com.brineren.workflows.readConfirmation.migration", false);
		// no status stored in bandana yet, start with a pending one
		if (migrationStatus == null)
		{
			migrationStatus = new ReadConfirmationMigrationTableCheck.MigrationState(ReadConfirmationMigrationTableCheck.MigrationState.STATUS.PENDING);
		}

		final Either<Boolean, Exception> previousTableAvailable = readConfirmationMigrationStatusManager.isPreviousTableAvailable();
		// Either holds a Boolean on the left and an Exception on the right. left().map runs
		// countRecords only for a Boolean, and right().map stores the message only for an
		// exception. The maps are used for their side effects, and their results are discarded.
		previousTableAvailable.left().map(this::countRecords).right().map(s -> previousTablesErrors = s.getMessage());
		// Returns SUCCESS even when an error message was recorded; the view shows
		// previousTablesErrors.
		return SUCCESS;
	}

	public String execute()
	{
		try
		{
			// The id is kept so that getTaskId can report it after the launch.
			longRunningTaskId = readConfirmationDataMigration.launchMigrationTask();
			log.info("Running ReadConfirmation Migration task with id {} ", longRunningTaskId.asLongTaskId());
		}
		catch (Exception e)
		{
			log.error("Error executing Read Conformation Migration task", e);
			// The exception message is appended directly after the localized text, with no
			// separator.
			addActionError(getText("awp.space.readConfirmationMigration.completed.error") + e.getMessage());
			return ERROR;
		}
		return SUCCESS;
	}

	/**
	 * Returns its input unchanged so it can serve as a map function on the Either.
	 */
	private Boolean countRecords(Boolean tableIsAvailable)
	{
		tableExist = tableIsAvailable;

		if (tableExist)
		{
			// Same pattern as the availability check: an exception stores its message, and an
			// Integer count goes to updateMigrationStatus.
			readConfirmationMigrationStatusManager.getNumberOfRecordToMigrate()
					.right().map(s -> previousTablesErrors = s.getMessage())
					.left().map(this::updateMigrationStatus);
		}
		return tableIsAvailable;
	}

	/**
	 * Replaces the stored count only when none is set, or when the new count is non-null and
	 * nonzero. For example, stored 120 and new 0 keeps 120; stored null and new 0 sets 0; stored
	 * 120 and new 80 sets 80.
	 */
	private Integer updateMigrationStatus(Integer integer)
	{
		if (migrationStatus.getNumRecords() == null)
		{
			migrationStatus.setNumRecords(integer);
		}
		else if (integer != null && integer != 0)
		{
			migrationStatus.setNumRecords(integer);
		}
		return integer;
	}

	public String getTaskId()
	{
		if (longRunningTaskId != null)
		{
			return longRunningTaskId.toString();
		}
		// Empty string until execute has launched a task.
		return "";
	}

	public void setReadConfirmationDataMigration(final ReadConfirmationDataMigration readConfirmationDataMigration)
	{
		this.readConfirmationDataMigration = readConfirmationDataMigration;
	}

	public void setReadConfirmationMigrationStatusManager(final ReadConfirmationMigrationStatusManager readConfirmationMigrationStatusManager)
	{
		this.readConfirmationMigrationStatusManager = readConfirmationMigrationStatusManager;
	}

	public void setBandanaManager(BandanaManager bandanaManager)
	{
		this.bandanaManager = bandanaManager;
	}

	public boolean isTableExist()
	{
		return tableExist;
	}

	public ReadConfirmationMigrationTableCheck.MigrationState getMigrationStatus()
	{
		return migrationStatus;
	}

	public void setMigrationStatus(ReadConfirmationMigrationTableCheck.MigrationState migrationStatus)
	{
		this.migrationStatus = migrationStatus;
	}

	public String getPreviousTablesErrors()
	{
		return previousTablesErrors;
	}
}
