/*
 * Moves read confirmation records out of the deprecated table into the new one as a Confluence
 * long-running task. runInternal calls migrateReadConfirmationRecords. That method opens one
 * transaction through the TransactionalExecutorFactory, reads every old row into memory, deletes
 * the old rows, then batch-inserts the records into the new table. The SQL for each step comes
 * from ReadConfirmationQueryMigrationStrings, which adds identifier quoting depending on the
 * database name. On success and on failure alike, the resulting MigrationState is stored in
 * Bandana under a fixed key, and the inherited progress object reports the outcome.
 */
package com.brineren.confluence.upgrade.readConfirmation.migration;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;
import com.brineren.confluence.readack.activeObjects.entity.BaseReadAckRecord;
import com.brineren.confluence.readack.model.ReadAckRecordImpl;
import com.brineren.confluence.readack.model.ReadAckStatusType;
import com.brineren.confluence.upgrade.readConfirmation.migration.status.ReadConfirmationMigrationTableCheck;
import com.brineren.confluence.util.db.DataBaseNameUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Long running task to migrate Read Confirmation records
 * from deprecated table "AO_26C053_CW_READ_ACK_RECORD"
 * to the new table
 */
public class ReadConfirmationDataMigrationLongRunningTask extends ConfluenceAbstractLongRunningTask {
    private static final Logger log = LoggerFactory.getLogger(ReadConfirmationDataMigrationLongRunningTask.class);

    /**
     * Supplies the executor whose single connection is shared by the select, delete and insert, so
     * the three steps commit or roll back together.
     */
    private final TransactionalExecutorFactory transactionalExecutorFactory;
    /**
     * Used here only to look up the database product name that decides identifier quoting.
     */
    private final EntityManagerProvider entityManagerProvider;
    private I18NBeanFactory i18NBeanFactory;
    private BandanaManager bandanaManager;

    public ReadConfirmationDataMigrationLongRunningTask(TransactionalExecutorFactory transactionalExecutorFactory,
            EntityManagerProvider entityManagerProvider, I18NBeanFactory i18NBeanFactory, BandanaManager bandanaManager) {
        this.transactionalExecutorFactory = transactionalExecutorFactory;
        this.entityManagerProvider = entityManagerProvider;
        this.i18NBeanFactory = i18NBeanFactory;
        this.bandanaManager = bandanaManager;
    }

    @Override
    public String getName() {
        return getText("awp.space.migrateReadConfirmation.title");
    }

    @Override
    protected void runInternal() {
        ReadConfirmationMigrationTableCheck.MigrationState state = new ReadConfirmationMigrationTableCheck.MigrationState(
                ReadConfirmationMigrationTableCheck.MigrationState.STATUS.PENDING);
        try {
            state = migrateReadConfirmationRecords();
            progress.setCompletedSuccessfully(true);
            progress.setStatus(getText("awp.space.readConfirmationMigration.completed.successful"));
        } catch (RuntimeException e) {
            progress.setStatus(getText("awp.space.readConfirmationMigration.completed.error") + e.getMessage());
            progress.setCompletedSuccessfully(false);
            log.error("Read Confirmation Long running task failed: ", e.getCause());
            // The error is recorded on the still-pending state, so Bandana receives a PENDING
            // state carrying the failure message.
            state.setError(e.getMessage());
            return;
        } finally {
            // The finally block also runs after the return in the catch, so the percentage and the
            // Bandana write happen on both outcomes.
            progress.setPercentage(100);
            bandanaManager.setValue(BrinerenBandanaContext.BRINEREN_CONTEXT, "com.brineren.workflows.readConfirmation.migration", state);
        }
    }

    protected ReadConfirmationMigrationTableCheck.MigrationState migrateReadConfirmationRecords() throws RuntimeException {
        ReadConfirmationMigrationTableCheck.MigrationState state = new ReadConfirmationMigrationTableCheck.MigrationState(ReadConfirmationMigrationTableCheck.MigrationState.STATUS.PENDING);
        // The timestamp marks when the migration started, not when it finished.
        state.setUpdateTimestamp(System.currentTimeMillis());
        String databaseProductName = DataBaseNameUtil.getDatabaseName(entityManagerProvider);
        // An SQLException is rethrown as a RuntimeException so it leaves the lambda; the log text
        // treats this as rolling back, which undoes an already executed delete if the insert then
        // fails.
        return transactionalExecutorFactory.create().execute((Connection connection) -> {
            try {
                List<BaseReadAckRecord> oldRecords = this.fetchReadConfirmationRecordsFromDeprecatedTable(connection, databaseProductName);
                // With an empty old table nothing is deleted or inserted, yet the state is still
                // marked MIGRATED, with numRecords left unset.
                if (!oldRecords.isEmpty()) {
                    state.setNumRecords(oldRecords.size());
                    // The delete runs before the insert because every row is already held in
                    // oldRecords; a failing insert is covered by the transaction rollback.
                    this.removeDeprecatedReadConfirmationRecords(connection, databaseProductName);
                    this.insertOldRecordInNewTable(oldRecords, connection, databaseProductName);
                }
                state.setStatus(ReadConfirmationMigrationTableCheck.MigrationState.STATUS.MIGRATED);
                return state;
            } catch (SQLException e) {
                log.warn("Error migrating data deprecated read confirmation" +
                        " record, Rolling back changes,ERROR CODE: {},{}", e.getMessage(), e.getCause());
                throw new RuntimeException(e.getMessage(), e.getCause());
            }
        });
    }

    /**
     * Reads all read confirmation records from old table
     *
     * @param conn Database connection.
     * @return List of ReadAckRecords
     * @throws SQLException
     */
    protected List<BaseReadAckRecord> fetchReadConfirmationRecordsFromDeprecatedTable(Connection conn, String databaseProductName) throws SQLException {
        List<BaseReadAckRecord> oldRecords = new ArrayList<>();
        try (Statement ps = conn.createStatement()) {
            // The predicate quotes identifiers with addQuotes unless the product name contains the
            // lowercase text "mysql"; the check is case-sensitive.
            String selectQuery = ReadConfirmationQueryMigrationStrings.selectFromOldTable(databaseProductName,
                    (s) -> !s.contains("mysql"), (s) -> ReadConfirmationQueryMigrationStrings.addQuotes(s));
            // The ResultSet is not in the try-with-resources, but JDBC closes it when the
            // enclosing Statement closes.
            ResultSet rs = ps.executeQuery(selectQuery);
            while (rs.next()) {
                // Status is lowercased before parsing, and insertOldRecordInNewTable uppercases it
                // again on write. Every migrated record gets the PARAMETER assignment type.
                BaseReadAckRecord record = new ReadAckRecordImpl(
                        rs.getString("USER_KEY"),
                        rs.getLong("PAGE_ID"),
                        null,
                        rs.getInt("PAGE_STATE_ID"),
                        ReadAckStatusType.UserStatusType.fromString(rs.getString("STATUS").toLowerCase()),
                        changeZeroForNull(rs.getLong("DUE_DATE_TIMESTAMP")),
                        changeZeroForNull(rs.getLong("CREATION_TIMESTAMP")),
                        BaseReadAckRecord.ReadAckAssignmentType.PARAMETER);
                record.setAcknowledgedTimestamp(changeZeroForNull(rs.getLong("ACKNOWLEDGED_TIMESTAMP")));
                record.setClosedTimestamp(changeZeroForNull(rs.getLong("CLOSED_TIMESTAMP")));
                oldRecords.add(record);
            }
        } catch (SQLException e) {
            log.error("Error reading old Ack Records from AO_26C053_CW_READ_ACK_RECORD. ERROR CODE: {},{}", e.getErrorCode(), e.getCause());
            throw e;
        }
        return oldRecords;
    }

    protected void removeDeprecatedReadConfirmationRecords(Connection conn, String databaseProductName) throws SQLException {
        try (final Statement ps = conn.createStatement()) {
            String deleteQuery = ReadConfirmationQueryMigrationStrings.deleteOldTable(databaseProductName,
                    (s) -> !s.contains("mysql"), (s) -> ReadConfirmationQueryMigrationStrings.addQuotes(s));
            ps.executeUpdate(deleteQuery);
        } catch (SQLException e) {
            log.error("Error removing old Ack Records from AO_26C053_CW_READ_ACK_RECORD, ERROR CODE: {},{}",
                    e.getErrorCode(), e.getCause());
            throw e;
        }
    }

    /**
     * Relies on the caller passing a non-empty list, since it is only called after the emptiness
     * check.
     */
    protected void insertOldRecordInNewTable(List<BaseReadAckRecord> data, Connection conn, String databaseProductName) throws SQLException {
        // create the string to insert old data to new db
        String insertNewRecordQuery = ReadConfirmationQueryMigrationStrings.insertNewRecordQuery(databaseProductName,
                s -> !s.contains("mysql"), ReadConfirmationQueryMigrationStrings::addQuotes);

        try (PreparedStatement ps = conn.prepareStatement(insertNewRecordQuery)) {
            int count = 0;
            for (BaseReadAckRecord record : data) {
                setOrNull(1, record.getAcknowledgedTimestamp(), Long.class, ps);
                setOrNull(2, record.getAssignmentType(), String.class, ps);
                setOrNull(3, record.getClosedTimestamp(), Long.class, ps);
                setOrNull(4, record.getCreationTimestamp(), Long.class, ps);
                setOrNull(5, record.getDueDateTimestamp(), Long.class, ps);
                setOrNull(6, record.getPageId(), Long.class, ps);
                setOrNull(7, record.getPageStateId(), Integer.class, ps);
                // getStatus() must be non-null here; the read path always sets it via fromString.
                setOrNull(8, record.getStatus().toString().toUpperCase(), String.class, ps);
                setOrNull(9, record.getUserKey(), String.class, ps);
                ps.addBatch();
                count++;
                // Flushes every 100 rows and once more at the last row; with 250 records,
                // executeBatch runs at counts 100, 200 and 250, so no rows stay unsent.
                if (count % 100 == 0 || count == data.size()) {
                    ps.executeBatch();
                }
            }
        } catch (SQLException ex) {
            log.error("Cannot save old records in the new table! {} , {}", ex.getErrorCode(), ex.getMessage());
            throw ex;
        }
    }

    /**
     * Maps the simple class name to a JDBC type: String to VARCHAR, Long to BIGINT, Integer to
     * INTEGER. Any other class throws IllegalArgumentException, which is not an SQLException, so
     * it bypasses the catch blocks above and reaches runInternal's RuntimeException handler.
     */
    private void setOrNull(int position, Object value, Class clazz, PreparedStatement pst) throws IllegalArgumentException, SQLException {
        String className = clazz.getSimpleName();
        int type;

        if (className.equalsIgnoreCase("String")) {
            type = Types.VARCHAR;
        } else if (className.equalsIgnoreCase("Long")) {
            type = Types.BIGINT;
        } else if (className.equalsIgnoreCase("Integer")) {
            type = Types.INTEGER;
        } else {
            throw new IllegalArgumentException("Cannot find sql type for " + className);
        }

        // setNull needs the explicit SQL type, which is why the type is resolved even for null
        // values.
        if (value == null) {
            pst.setNull(position, type);
        } else {
            pst.setObject(position, value, type);
        }
    }

    private String getText(String key) {
        return getText(key, null);
    }

    /**
     * A null argument array selects the plain lookup; otherwise the arguments are passed to the
     * message.
     */
    private String getText(String key, Object[] list) {
        I18NBean i18NBean = i18NBeanFactory.getI18NBean();
        if (list != null) {
            return i18NBean.getText(key, list);
        } else {
            return i18NBean.getText(key);
        }
    }

    /**
     * Expects a non-null value (callers pass autoboxed getLong results). For example, 0 becomes
     * null and 5 stays 5.
     */
    private <T extends Number> T changeZeroForNull(T value) {
        if (value.longValue() == 0L) {
            return null;
        }
        return value;
    }
}
