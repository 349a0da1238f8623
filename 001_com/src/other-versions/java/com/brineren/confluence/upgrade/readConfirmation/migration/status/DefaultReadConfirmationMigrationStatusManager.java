/*
 * Tells whether the AO_26C053_CW_READ_ACK_RECORD table exists and how many rows it holds, by
 * running plain SQL on a Hibernate session's JDBC connection. The public methods wrap the result
 * in an Either whose left side holds the value and whose right side holds the exception. Each
 * check opens its own session and transaction and reads the database product name. It then
 * lower-cases that name, builds the query with ReadConfirmationMigrationTableCheck, commits, and
 * closes the session in finally.
 */
package com.brineren.confluence.upgrade.readConfirmation.migration.status;

import com.atlassian.fugue.Either;
import com.brineren.confluence.upgrade.readConfirmation.migration.ReadConfirmationQueryMigrationStrings;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.Transaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.atlassian.fugue.Either.left;
import static com.atlassian.fugue.Either.right;

public class DefaultReadConfirmationMigrationStatusManager implements ReadConfirmationMigrationStatusManager {
    private static final Logger log = LoggerFactory.getLogger(DefaultReadConfirmationMigrationStatusManager.class);

    private final SessionFactory sessionFactory;

    public DefaultReadConfirmationMigrationStatusManager(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public Either<Integer, Exception> getNumberOfRecordToMigrate() {
        try {
            // The left value can be null when no session was opened or the query returned no row.
            return left(countRecords());
        } catch (Exception e) {
            log.error("Could not count number of records to migrate, {}", e.getMessage());
            return right(e);
        }
    }

    @Override
    public Either<Boolean, Exception> isPreviousTableAvailable() {
        try {
            return left(searchTable());
        } catch (Exception e) {
            log.warn("Could not get table, {}", e.getMessage());
            return right(e);
        }
    }

     /** This method allows one to retrieve the number of records in the table
     */
    protected Integer countRecords() throws Exception {

        Session session = null;
        Transaction transaction = null;
        Integer result = null;
        try {
            session = sessionFactory.openSession();
            if (session != null) {
                transaction = session.beginTransaction();

                // The connection is released when the session is closed in finally, so commit and
                // rollback happen while the connection is still open.
                Connection conn = session.connection();
                String databaseProductName = conn.getMetaData().getDatabaseProductName();
                result = makeCount(conn, databaseProductName);
                transaction.commit();
            }
        } catch (Exception e) {
            // Rollback and rethrow happen only once a transaction exists. An exception from
            // openSession or beginTransaction is only logged, and null is returned.
            log.warn("Error getting record for {} table,ERROR CODE: {},{}", "AO_26C053_CW_READ_ACK_RECORD", e.getMessage(), e.getCause());
            if (transaction != null) {
                try {
                    transaction.rollback();
                } catch (Exception hbe) {
                    log.error("Couldn’t roll back transaction {} {}", hbe.getMessage(), e.getMessage());
                }
                throw e;
            }

        } finally {
            if (session != null) {
                session.close();
            }
        }
        return result;
    }

    /** This method allows one to fetch the previously existing table for acknowledgment records
     */
    protected Boolean searchTable() throws Exception {

        Session session = null;
        Transaction transaction = null;
        String result = null;
        try {
            session = sessionFactory.openSession();
            if (session != null) {
                transaction = session.beginTransaction();

                Connection conn = session.connection();
                String databaseProductName = conn.getMetaData().getDatabaseProductName();
                result = makeSearch(conn, databaseProductName);
                transaction.commit();
            }
        } catch (Exception e) {
            log.warn("Error getting record for {} table,ERROR CODE: {},{}", "AO_26C053_CW_READ_ACK_RECORD", e.getMessage(), e.getCause());
            if (transaction != null) {
                try {
                    transaction.rollback();
                } catch (Exception hbe) {
                    log.error("Couldn’t roll back transaction {} {}", hbe.getMessage(), e.getMessage());
                }
                throw e;
            }

        } finally {
            if (session != null) {
                session.close();
            }
        }
        // A null result, from no session or no matching row, gives false.
        return result != null && result.contains("AO_26C053_CW_READ_ACK_RECORD");
    }

    private Integer makeCount(Connection conn, String databaseProductName) throws SQLException {
        Integer result = null;
        // The filter below and the Oracle check in the query builder compare against lower-case
        // words. "MySQL" becomes "mysql", the filter rejects it and the table name is used without
        // addQuotes, while "PostgreSQL" gets addQuotes.
        databaseProductName = databaseProductName.toLowerCase(); //do a check in lower case

        // Closing the Statement at the end of the try also closes its ResultSet.
        try (Statement ps = conn.createStatement()) {
            String selectQuery = ReadConfirmationMigrationTableCheck.countNumberOfRecordsFromOldTable(databaseProductName,
                s -> !s.contains("mysql"),
                ReadConfirmationQueryMigrationStrings::addQuotes);

            final ResultSet rs = ps.executeQuery(selectQuery);
            // COUNT(*) gives one row. The loop keeps the last value, and result stays null if no
            // row comes back.
            while (rs.next()) {
                result = rs.getInt("COUNT");
            }
        } catch (SQLException e) {
            log.error("Error reading old Ack Records from {}. ERROR CODE: {},{}", "AO_26C053_CW_READ_ACK_RECORD", e.getErrorCode(), e.getCause());
            // The SQL error code is logged here, then the exception goes up to countRecords, which
            // rolls back.
            throw e;
        }
        return result;
    }

    private String makeSearch(Connection conn, String databaseProductName) throws SQLException {
        String result = null;

        //do a check in lower case
        databaseProductName = databaseProductName.toLowerCase();
        try (Statement ps = conn.createStatement()) {
            // With an identity formatter the filter result makes no difference, so "TABLES" is
            // always inserted as written.
            String selectQuery = ReadConfirmationMigrationTableCheck.searchPreviousTableInInformationSchema(
                databaseProductName,
                s -> !s.isEmpty(),
                x -> x);
            final ResultSet rs =  ps.executeQuery(selectQuery);
            while (rs.next()) {
                // Keeps the last TABLE_NAME read; searchTable then checks that it contains the
                // table name.
                result = rs.getString("TABLE_NAME");
            }
        } catch (SQLException e) {
            log.error("Error reading old Ack Records from {}. ERROR CODE: {},{}", "AO_26C053_CW_READ_ACK_RECORD", e.getErrorCode(), e.getCause());
            throw e;
        }
        return result;
    }
}
