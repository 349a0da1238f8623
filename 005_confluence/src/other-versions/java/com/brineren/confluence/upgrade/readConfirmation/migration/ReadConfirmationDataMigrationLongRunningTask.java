/*
 * Moves read confirmation records from the AO_26C053 table into the AO_5DB36C table as a
 * background task. runInternal calls migrateReadConfirmationRecords, which works on one
 * transactional connection: it selects every old row, turns each into a record object, deletes the
 * old rows, then batch-inserts the records into the new table. Table and column names are
 * double-quoted unless the database product name contains "mysql". On success or failure, the
 * resulting migration state is saved in Bandana under a fixed key and progress is set to 100
 * percent.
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
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.brineren.confluence.upgrade.readConfirmation.migration.ReadConfirmationQueryMigrationStrings.ACKNOWLEDGED_TIMESTAMP;
import static com.brineren.confluence.upgrade.readConfirmation.migration.ReadConfirmationQueryMigrationStrings.CLOSED_TIMESTAMP;
import static com.brineren.confluence.upgrade.readConfirmation.migration.ReadConfirmationQueryMigrationStrings.CREATION_TIMESTAMP;
import static com.brineren.confluence.upgrade.readConfirmation.migration.ReadConfirmationQueryMigrationStrings.DUE_DATE_TIMESTAMP;
import static com.brineren.confluence.upgrade.readConfirmation.migration.ReadConfirmationQueryMigrationStrings.PAGE_ID;
import static com.brineren.confluence.upgrade.readConfirmation.migration.ReadConfirmationQueryMigrationStrings.PAGE_STATE_ID;
import static com.brineren.confluence.upgrade.readConfirmation.migration.ReadConfirmationQueryMigrationStrings.STATUS;
import static com.brineren.confluence.upgrade.readConfirmation.migration.ReadConfirmationQueryMigrationStrings.USER_KEY;

public class ReadConfirmationDataMigrationLongRunningTask extends ConfluenceAbstractLongRunningTask {
    private static final Logger log = LoggerFactory.getLogger(ReadConfirmationDataMigrationLongRunningTask.class);
    private final TransactionalExecutorFactory transactionalExecutorFactory;
    private final EntityManagerProvider entityManagerProvider;
    private final I18NBeanFactory i18NBeanFactory;
    private final BandanaManager bandanaManager;

    public ReadConfirmationDataMigrationLongRunningTask(TransactionalExecutorFactory transactionalExecutorFactory, EntityManagerProvider entityManagerProvider,
                                                        I18NBeanFactory i18NBeanFactory, BandanaManager bandanaManager)
    {
        this.transactionalExecutorFactory = transactionalExecutorFactory;
        this.entityManagerProvider = entityManagerProvider;
        this.i18NBeanFactory = i18NBeanFactory;
        this.bandanaManager = bandanaManager;
    }

    /**
     * Task title, resolved through the i18n bean.
     */
    public String getName()
    {
        return getText("awp.space.migrateReadConfirmation.title");
    }

    /**
     * Reports the outcome through the inherited progress object. Only RuntimeException is caught,
     * so a SQLException from the migration arrives here wrapped.
     */
    protected void runInternal()
    {
        // Default kept when the migration throws, so the finally block always has a state to
        // persist: a failed run saves this PENDING state carrying the error message.
        ReadConfirmationMigrationTableCheck.MigrationState state = new ReadConfirmationMigrationTableCheck.MigrationState(ReadConfirmationMigrationTableCheck.MigrationState.STATUS.PENDING);
        try {
            state = migrateReadConfirmationRecords();
            progress.setCompletedSuccessfully(true);
            progress.setStatus(getText("awp.space.readConfirmationMigration.completed.successful"));

        } catch (RuntimeException ex) {
            progress.setStatus(getText("awp.space.readConfirmationMigration.completed.error") + ex.getMessage());
            progress.setCompletedSuccessfully(false);
            log.error("Read Confirmation Long running task failed: ", ex.getCause());
            state.setError(ex.getMessage());
        } finally {
            progress.setPercentage(100);
            // Stored on both the success and failure paths under the same key, so each run
            // overwrites the previous result.
            bandanaManager.setValue(BrinerenBandanaContext.BRINEREN_CONTEXT, "com.brineren.workflows.readConfirmation.migration", state);
        }
    }

    /**
     * Returns a state set to MIGRATED on success. Any SQLException is turned into a
     * RuntimeException that keeps its message and cause.
     */
    protected ReadConfirmationMigrationTableCheck.MigrationState migrateReadConfirmationRecords() throws RuntimeException {
        ReadConfirmationMigrationTableCheck.MigrationState state = new ReadConfirmationMigrationTableCheck.MigrationState(ReadConfirmationMigrationTableCheck.MigrationState.STATUS.PENDING);
        // Marks when this attempt started, before any database work.
        state.setUpdateTimestamp(System.currentTimeMillis());

        // The product name decides identifier quoting for all three queries, and it is computed
        // once outside the transaction.
        final String databaseProductName = DataBaseNameUtil.getDatabaseName(entityManagerProvider);

        // Fetch, delete and insert share this one connection, so they run inside the single
        // transaction the executor creates.
        return transactionalExecutorFactory.create().execute((Connection conn) -> {
            try {
                final List<BaseReadAckRecord> oldRecords = fetchReadConfirmationRecordsFromDeprecatedTable(conn, databaseProductName);

                // With no old rows, delete and insert are skipped and the state still becomes
                // MIGRATED with no record count set. Example: 3 old rows give numRecords 3, the
                // old table is emptied, and 3 rows are inserted.
                if (!oldRecords.isEmpty()) {
                    state.setNumRecords(oldRecords.size());
                    // Deleting before inserting works only because every row is already held in
                    // memory in oldRecords.
                    removeDeprecatedReadConfirmationRecords(conn, databaseProductName);
                    insertOldRecordInNewTable(oldRecords, conn, databaseProductName);
                }

                state.setStatus(ReadConfirmationMigrationTableCheck.MigrationState.STATUS.MIGRATED);
            } catch (SQLException e) {
                log.warn("Error migrating data deprecated read confirmation record, Rolling back changes,ERROR CODE: {},{}",e.getMessage(), e.getCause());
                // Rethrown unchecked so it leaves the lambda and reaches the catch in runInternal.
                // Only the message and cause are carried over, not the SQLException itself.
                throw new RuntimeException(e.getMessage(),e.getCause());
            }
            return state;
        });
    }

    /**
     * Reads every row of the old table into record objects. The result is empty, not null, when
     * the table has no rows.
     */
    protected List<BaseReadAckRecord> fetchReadConfirmationRecordsFromDeprecatedTable(Connection conn,String databaseProductName)
            throws SQLException
    {
        List<BaseReadAckRecord> oldRecords = new ArrayList<>();

        try (Statement ps = conn.createStatement()){
            // The predicate is true for any product name without lowercase "mysql". Such databases
            // get the table name in double quotes, while MySQL gets the bare name.
            String selectQuery = ReadConfirmationQueryMigrationStrings.selectFromOldTable(databaseProductName, driverName -> !driverName.contains("mysql"), ReadConfirmationQueryMigrationStrings::addQuotes);
            ResultSet rs = ps.executeQuery(selectQuery);

            while (rs.next()) {
                // Every migrated record gets null for the third argument and the PARAMETER
                // assignment type. STATUS is lowercased before the fromString lookup.
                BaseReadAckRecord record = new ReadAckRecordImpl(rs.getString(USER_KEY),
                        rs.getLong(PAGE_ID),
                        null,
                        rs.getInt(PAGE_STATE_ID),
                        ReadAckStatusType.UserStatusType.fromString(rs.getString(STATUS).toLowerCase()),
                        changeZeroForNull(rs.getLong(DUE_DATE_TIMESTAMP)),
                        changeZeroForNull(rs.getLong(CREATION_TIMESTAMP)),
                        BaseReadAckRecord.ReadAckAssignmentType.PARAMETER);

                // getLong returns 0 for SQL NULL, so changeZeroForNull turns 0 back into null. A
                // stored 0 also becomes null.
                record.setAcknowledgedTimestamp(changeZeroForNull(rs.getLong(ACKNOWLEDGED_TIMESTAMP)));
                record.setClosedTimestamp(changeZeroForNull(rs.getLong(CLOSED_TIMESTAMP)));
                oldRecords.add(record);
            }
            return oldRecords;
        } catch (SQLException e){
            log.error("Error reading old Ack Records from AO_26C053_CW_READ_ACK_RECORD. ERROR CODE: {},{}", e.getErrorCode(), e.getCause());
            throw e;
        }
    }


    /**
     * Empties the old table with one unconditional DELETE, quoted by the same mysql rule as the
     * select.
     */
    protected void removeDeprecatedReadConfirmationRecords(Connection conn, String databaseProductName) throws SQLException {
        try (Statement ps = conn.createStatement()){
            String deleteQuery = ReadConfirmationQueryMigrationStrings.deleteOldTable(databaseProductName, driverName -> !driverName.contains("mysql"), ReadConfirmationQueryMigrationStrings::addQuotes);
            ps.executeUpdate(deleteQuery);
        }catch (SQLException e) {
            log.error("Error removing old Ack Records from AO_26C053_CW_READ_ACK_RECORD, ERROR CODE: {},{}",e.getErrorCode(),e.getCause());
            throw e;
        }
    }

    /**
     * Inserts records through one prepared statement, flushed in batches of at most 100.
     */
    protected void insertOldRecordInNewTable(List<BaseReadAckRecord> data, Connection conn, String databaseProductName) throws SQLException {
        int count = 0;
        final String insertNewRecordQuery = ReadConfirmationQueryMigrationStrings.insertNewRecordQuery(databaseProductName, driverName -> !driverName.contains("mysql"), ReadConfirmationQueryMigrationStrings::addQuotes);
        try(PreparedStatement ps = conn.prepareStatement(insertNewRecordQuery))
        {
            // Parameter positions 1 to 9 must match the column order built by
            // insertNewRecordQuery: acknowledged, assignment type, closed, creation, due date,
            // page id, page state id, status, user key.
            for ( BaseReadAckRecord record : data ) {
                setOrNull(1,record.getAcknowledgedTimestamp(),Long.class,ps);
                setOrNull(2,record.getAssignmentType(),String.class,ps);
                setOrNull(3,record.getClosedTimestamp(),Long.class,ps);
                setOrNull(4,record.getCreationTimestamp(),Long.class,ps);
                setOrNull(5,record.getDueDateTimestamp(),Long.class,ps);
                setOrNull(6,record.getPageId(),Long.class,ps);
                setOrNull(7,record.getPageStateId(),Integer.class,ps);
                // Uppercased, reversing the lowercasing done when the row was read.
                setOrNull(8,record.getStatus().toString().toUpperCase(),String.class,ps);
                setOrNull(9,record.getUserKey(),String.class,ps);
                ps.addBatch();
                count ++;
                // Flushes at every 100th row and after the last one. Example: 250 records run
                // executeBatch at 100, 200 and 250. An empty list executes nothing.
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
     * Chooses the JDBC type from the simple class name: String maps to VARCHAR, Long to BIGINT,
     * Integer to INTEGER. Any other class throws IllegalArgumentException, even when the value is
     * null. Nulls go through setNull so the column type is still supplied.
     */
    private void setOrNull(int position, Object value, Class clazz, PreparedStatement pst)
            throws IllegalArgumentException, SQLException {
        int type;
        String className = clazz.getSimpleName();
        if ( className.equalsIgnoreCase("String") )  type = java.sql.Types.VARCHAR;
        else if( className.equalsIgnoreCase("Long") ) type = java.sql.Types.BIGINT;
        else if( className.equalsIgnoreCase("Integer")) type = java.sql.Types.INTEGER;
        else
            throw new IllegalArgumentException("Cannot find sql type for " + className);

        if (value == null)
            pst.setNull(position, type);
        else
            pst.setObject(position, value, type);
    }
    private String getText(String key)
    {
        return getText(key, null);
    }

    /**
     * A null argument array falls back to the plain lookup instead of the parameterised one.
     */
    private String getText(String key, Object[] list)
    {
        final I18NBean i18NBean = i18NBeanFactory.getI18NBean();
        if (list != null)
        {
            return i18NBean.getText(key, list);
        }
        return i18NBean.getText(key);
    }

    /**
     * Any Number whose long value is 0 becomes null, for example 0L gives null while 1700L is
     * returned unchanged. The value must be non-null because longValue is called on it.
     */
    private <T extends Number> T changeZeroForNull(T value) {
        if (value.longValue() == 0L) {
            return null;
        } else {
            return value;
        }
    }
}
