/*
 * Long-running task that moves read-acknowledgement rows from the table named by
 * AO_26_C_053_CW_READ_ACK_RECORD into the one named by AO_5_DB_36_C_CW_READ_ACK_RECORD, working
 * directly on a Hibernate session's JDBC connection. runInternal calls
 * migrateReadConfirmationRecords, which in one transaction loads all old rows into memory, deletes
 * them, batch-inserts them into the new table and commits. SQL text comes from
 * ReadConfirmationQueryMigrationStrings, with identifiers double-quoted unless the database
 * product name contains mysql. Whether the run succeeds or fails, progress reaches 100 percent and
 * its MigrationState is stored in Bandana under one fixed key.
 */
package com.brineren.confluence.upgrade.readConfirmation.migration;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;
import com.brineren.confluence.readack.activeObjects.entity.BaseReadAckRecord;
import com.brineren.confluence.readack.model.ReadAckRecordImpl;
import com.brineren.confluence.readack.model.ReadAckStatusType;
import com.brineren.confluence.upgrade.readConfirmation.migration.status.ReadConfirmationMigrationTableCheck.MigrationState;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.Transaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.brineren.confluence.upgrade.readConfirmation.migration.ReadConfirmationQueryMigrationStrings.*;

public class ReadConfirmationDataMigrationLongRunnigTask extends ConfluenceAbstractLongRunningTask {
    private final Logger log = LoggerFactory.getLogger(ReadConfirmationDataMigrationLongRunnigTask.class);

    private final SessionFactory sessionFactory;
    private I18NBeanFactory i18NBeanFactory;
    private BandanaManager bandanaManager;

    public ReadConfirmationDataMigrationLongRunnigTask(SessionFactory sessionFactory,
                                                       I18NBeanFactory i18NBeanFactory, BandanaManager bandanaManager) {
        this.sessionFactory = sessionFactory;
        this.i18NBeanFactory = i18NBeanFactory;
        this.bandanaManager = bandanaManager;
    }

    @Override
    public String getName() {
        return getText("awp.space.migrateReadConfirmation.title");
    }

    @Override
    protected void runInternal() {
        // Created up front so the finally block has a state to store even when
        // migrateReadConfirmationRecords throws instead of returning one.
        MigrationState state = new MigrationState(MigrationState.STATUS.PENDING);
        try {
            state = migrateReadConfirmationRecords();
            progress.setCompletedSuccessfully(true);
            progress.setStatus(getText("awp.space.readConfirmationMigration.completed.successful"));
        } catch (Exception e) {
            progress.setStatus(getText("awp.space.readConfirmationMigration.completed.error") + e.getMessage());
            progress.setCompletedSuccessfully(false);
            log.error("Read Confirmation Long running task failed: ", e.getCause());
            // Because the assignment from migrateReadConfirmationRecords never completed, the
            // error message lands on the PENDING state created above.
            state.setError(e.getMessage());
        } finally {
            // Runs on both success and failure, so each run overwrites the state stored under this
            // key, and progress reaches 100 either way.
            progress.setPercentage(100);
            bandanaManager.setValue(BrinerenBandanaContext.BRINEREN_CONTEXT,
                    "com.brineren.workflows.readConfirmation.migration", state);
        }
    }

    /**
     * Returns MIGRATED once the transaction commits, or PENDING if the session is null; numRecords
     * is set only when the old table had rows. A failure after the transaction begins is rolled
     * back and rethrown, while one before that is only logged and PENDING is returned.
     */
    protected MigrationState migrateReadConfirmationRecords() throws Exception {
        MigrationState state = new MigrationState(MigrationState.STATUS.PENDING);
        state.setUpdateTimestamp(System.currentTimeMillis());
        Session session = null;
        Transaction transaction = null;
        try {
            session = sessionFactory.openSession();
            if (session != null) {
                transaction = session.beginTransaction();
                // The JDBC connection is released when the finally block closes the session, so a
                // rollback still has it.
                Connection conn = session.connection();
                // The product name decides identifier quoting; each helper lower-cases it before
                // the mysql test.
                String databaseProductName = conn.getMetaData().getDatabaseProductName();
                List<BaseReadAckRecord> oldRecords = fetchReadConfirmationRecordsFromDeprecatedTable(conn, databaseProductName);
                // With an empty old table nothing is deleted or inserted, yet the transaction
                // still commits and the state becomes MIGRATED.
                if (!oldRecords.isEmpty()) {
                    state.setNumRecords(oldRecords.size());
                    // The delete runs before the insert on the same connection and transaction, so
                    // until the insert succeeds the old rows exist only in oldRecords; a failure
                    // in either step goes to the rollback below.
                    removeDeprecatedReadConfirmationRecords(conn, databaseProductName);
                    insertOldRecordInNewTable(oldRecords,conn,databaseProductName);
                }
                transaction.commit();
                state.setStatus(MigrationState.STATUS.MIGRATED);
            }
        } catch (Exception e) {
            log.warn("Error migrating data deprecated read confirmation record, Rolling back changes,ERROR CODE: {},{}", e.getMessage(),e.getCause());
            if (transaction != null) {
                try {
                    transaction.rollback();
                } catch (Exception hbe) {
                    log.error("Couldn\u2019t roll back transaction {} {}",hbe.getMessage(),e.getMessage());
                }
                throw e;
            }
        } finally {
            try {
                if (session != null) {
                    session.close();
                }
            } catch (HibernateException e) {
                log.error("Error closing connection to the database via hibernate", e);
            }
        }
        return state;
    }

    /**
     * Builds one ReadAckRecordImpl per old row from SELECT *, mapping columns by name. JDBC
     * getLong returns 0 for SQL NULL, so changeZeroForNull turns both NULL and a stored 0
     * timestamp into null; a row with no closed time gets a null closed timestamp.
     */
    protected List<BaseReadAckRecord> fetchReadConfirmationRecordsFromDeprecatedTable(Connection conn,String databaseProductName) throws SQLException {
        List<BaseReadAckRecord> oldRecords = new ArrayList<>();
        // Lower-cased so the mysql test matches any casing: MySQL becomes mysql, the filter
        // returns false and names stay unquoted, while any other product name yields quoted
        // identifiers.
        databaseProductName = databaseProductName.toLowerCase();
     try (
                Statement ps = conn.createStatement();) {
            String selectQuery = selectFromOldTable(databaseProductName, s -> !s.contains("mysql"), ReadConfirmationQueryMigrationStrings::addQuotes);
            ResultSet rs = ps.executeQuery(selectQuery);
            while (rs.next()) {
                // Each migrated record gets assignment type PARAMETER. PAGE_STATE_ID is read with
                // getInt and kept as is, so NULL arrives as 0; STATUS must be non-null because
                // toLowerCase is called on it before fromString.
                BaseReadAckRecord record = new ReadAckRecordImpl(
                        rs.getString(USER_KEY),
                        rs.getLong(PAGE_ID),
                        null,
                        rs.getInt(PAGE_STATE_ID),
                        ReadAckStatusType.UserStatusType.fromString(rs.getString(STATUS).toLowerCase()),
                        changeZeroForNull(rs.getLong(DUE_DATE_TIMESTAMP)),
                        changeZeroForNull(rs.getLong(CREATION_TIMESTAMP)),
                        BaseReadAckRecord.ReadAckAssignmentType.PARAMETER);
                record.setAcknowledgedTimestamp(changeZeroForNull(rs.getLong(ACKNOWLEDGED_TIMESTAMP)));
                record.setClosedTimestamp(changeZeroForNull(rs.getLong(CLOSED_TIMESTAMP)));
                oldRecords.add(record);
            }
        } catch (SQLException e) {
            log.error("Error reading old Ack Records from " + AO_26_C_053_CW_READ_ACK_RECORD + ". ERROR CODE: {},{}", e.getErrorCode(),e.getCause());
            throw e;
        }
        return oldRecords;
    }

    /**
     * Removes every row of the old table with an unconditional DELETE; it is called only after the
     * fetch has loaded the rows, and only when there were some.
     */
    protected void removeDeprecatedReadConfirmationRecords(Connection conn, String databaseProductName) throws SQLException {
        databaseProductName = databaseProductName.toLowerCase();
        try (
                Statement ps = conn.createStatement();) {
            String deleteQuery = ReadConfirmationQueryMigrationStrings.deleteOldTable(databaseProductName, s -> !s.contains("mysql"),
                    ReadConfirmationQueryMigrationStrings::addQuotes);
            ps.executeUpdate(deleteQuery);
        } catch (SQLException e) {
            log.error("Error removing old Ack Records from " + AO_26_C_053_CW_READ_ACK_RECORD+", ERROR CODE: {},{}", e.getErrorCode(),e.getCause());
            throw e;
        }
    }

    /**
     * Binds parameters 1 to 9 in the column order that insertNewRecordQuery writes, adding each
     * record to a batch.
     */
    protected void insertOldRecordInNewTable(List<BaseReadAckRecord> data,Connection conn, String databaseProductName) throws SQLException {
        databaseProductName = databaseProductName.toLowerCase();
        String insertNewRecordQuery = ReadConfirmationQueryMigrationStrings.insertNewRecordQuery(databaseProductName, s -> !s.contains("mysql"),
                ReadConfirmationQueryMigrationStrings::addQuotes);
        try (PreparedStatement ps = conn.prepareStatement(insertNewRecordQuery);) {
            int count = 0;
            for (BaseReadAckRecord record : data) {
                setOrNull(1, record.getAcknowledgedTimestamp(), Long.class, ps);
                setOrNull(2, record.getAssignmentType(), String.class, ps);
                setOrNull(3, record.getClosedTimestamp(), Long.class, ps);
                setOrNull(4, record.getCreationTimestamp(), Long.class, ps);
                setOrNull(5, record.getDueDateTimestamp(), Long.class, ps);
                setOrNull(6, record.getPageId(), Long.class, ps);
                setOrNull(7, record.getPageStateId(), Integer.class, ps);
                // Status is upper-cased from its toString before being stored as VARCHAR.
                setOrNull(8, record.getStatus().toString().toUpperCase(), String.class, ps);
                setOrNull(9, record.getUserKey(), String.class, ps);
                ps.addBatch();
                count += 1;
                // Flushes every 100 rows and once at the end: with 250 records, batches run at
                // counts 100, 200 and 250; with exactly 200, the count 200 meets both tests but
                // the batch runs once.
                if ((count%100==0 || count==data.size())) {
                    ps.executeBatch();
                }
            }
        } catch (SQLException ex) {
            log.error("Cannot save old records in the new table! {} , {}", ex.getErrorCode(), ex.getMessage());
            throw ex;
        }
    }

    /**
     * Picks the JDBC type from the declared class, not the value's runtime class: String gives
     * VARCHAR, Long BIGINT and Integer INTEGER, while any other class throws
     * IllegalArgumentException. A null value is bound with setNull, so the driver still gets a
     * type.
     */
    private void setOrNull(int position, Object value, Class clazz, PreparedStatement pst) throws IllegalArgumentException, SQLException {
        int type;
        String className = clazz.getSimpleName();
        if (className.equalsIgnoreCase("String")) {
            type = Types.VARCHAR;
        } else if (className.equalsIgnoreCase("Long")) {
            type = Types.BIGINT;
        } else if (className.equalsIgnoreCase("Integer")) {
            type = Types.INTEGER;
        } else throw new IllegalArgumentException("Cannot find sql type for " + className);

        if (value == null) {
            pst.setNull(position, type);
        } else {
            pst.setObject(position, value, type);
        }
    }

    private String getText(String key) {
        return getText(key, null);
    }

    private String getText(String key, Object[] list) {
        I18NBean i18NBean = i18NBeanFactory.getI18NBean();
        if (list != null) {
            return i18NBean.getText(key, list);
        } else {
            return i18NBean.getText(key);
        }
    }

    /**
     * Any value equal to 0 becomes null; every other value is returned unchanged.
     */
    private <T extends Number> T changeZeroForNull(T value) {
        // Comparing longValue works for any Number subtype; callers pass boxed getLong results,
        // which are never null.
        if (value.longValue() == 0L) {
            return null;
        } else {
            return value;
        }
    }
}
