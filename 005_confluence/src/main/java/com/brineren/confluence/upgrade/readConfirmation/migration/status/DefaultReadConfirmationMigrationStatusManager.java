/*
 * Reports on the old read-confirmation table AO_26C053_CW_READ_ACK_RECORD before a migration:
 * whether it exists and how many rows it holds. Each public method gets the database product name
 * and runs one query built by ReadConfirmationMigrationTableCheck inside a transaction from the
 * executor factory. It then folds the outcome into an Either, with the value on the left and any
 * exception on the right. A failure inside a query helper is logged and rethrown, wrapped as a
 * RuntimeException by the transaction callback, then caught by the public method, so callers
 * receive failures as values rather than as thrown exceptions.
 */
package com.brineren.confluence.upgrade.readConfirmation.migration.status;

import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.fugue.Either;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.brineren.confluence.upgrade.readConfirmation.migration.ReadConfirmationQueryMigrationStrings;
import com.brineren.confluence.util.db.DataBaseNameUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultReadConfirmationMigrationStatusManager implements ReadConfirmationMigrationStatusManager {
    private static final Logger log = LoggerFactory.getLogger(DefaultReadConfirmationMigrationStatusManager.class);
    private final TransactionalExecutorFactory transactionalExecutorFactory;
    private final EntityManagerProvider entityManagerProvider;


    public DefaultReadConfirmationMigrationStatusManager(TransactionalExecutorFactory transactionalExecutorFactory,
                                                         EntityManagerProvider entityManagerProvider) {
        this.transactionalExecutorFactory = transactionalExecutorFactory;
        this.entityManagerProvider = entityManagerProvider;

    }


    /**
     * Success yields the count on the left; any exception from counting is logged with its message
     * and returned on the right instead of propagating.
     */
    @Override
    public Either<Integer, Exception> getNumberOfRecordToMigrate() {
        try {
            return Either.left(countRecords());
        } catch (Exception e) {
            log.error("Could not count number of records to migrate, {}", e.getMessage());
            return Either.right(e);
        }
    }

    /**
     * Gives true on the left when the lookup finds the table and false when it finds no row; a
     * failed lookup, such as a rejected query, comes back on the right.
     */
    @Override
    public Either<Boolean, Exception> isPreviousTableAvailable() {
        try {
            return Either.left(searchTable());
        } catch (Exception e) {
            log.warn("Could not get table, {}", e.getMessage());
            return Either.right(e);
        }
    }



    /**
     * The product name is resolved before the transaction opens and picks the query dialect; an
     * exception from makeCount is replaced by a RuntimeException built from its message and cause
     * so it can leave the callback.
     */
    protected Integer countRecords() throws RuntimeException {

        String databaseProductName = DataBaseNameUtil.getDatabaseName(entityManagerProvider);
        Integer result = transactionalExecutorFactory.create()
                .execute(connection -> {
                    try {
                        return makeCount(connection, databaseProductName);
                    } catch (Exception e) {
                        log.warn("Error getting record for {} table,ERROR CODE: {},{}", "AO_26C053_CW_READ_ACK_RECORD", e.getMessage(), e.getCause());

                        throw new RuntimeException(e.getMessage(), e.getCause());
                    }
                });
        return result;
    }

    /**
     * When the query returns no rows, makeSearch gives null, which ends as false rather than as an
     * error.
     */
    protected Boolean searchTable() throws RuntimeException {
        String databaseProductName = DataBaseNameUtil.getDatabaseName(entityManagerProvider);
        String result = transactionalExecutorFactory.create()
                .execute(connection -> {
                    try {
                        return makeSearch(connection, databaseProductName);
                    } catch (Exception e) {
                        log.warn("Error getting record for {} table,ERROR CODE: {},{}", "AO_26C053_CW_READ_ACK_RECORD", e.getMessage(), e.getCause());

                        throw new RuntimeException(e.getMessage(), e.getCause());
                    }
                });

        return result != null && result.contains("AO_26C053_CW_READ_ACK_RECORD");
    }


    private Integer makeCount(Connection conn, String databaseProductName) throws SQLException {
        Integer result = null;
        try (Statement ps = conn.createStatement()) {
            // For a product name containing mysql the filter fails, so the table name is used
            // unchanged; for any other name it passes and addQuotes reformats the name before it
            // is put in the query.
            String selectQuery = ReadConfirmationMigrationTableCheck.countNumberOfRecordsFromOldTable(databaseProductName, s -> !s.contains("mysql"), ReadConfirmationQueryMigrationStrings::addQuotes);
            ResultSet rs = ps.executeQuery(selectQuery);
            // COUNT(*) yields one row, so the loop keeps that single value; if no row came back,
            // result would stay null.
            while (rs.next()) {
                result = rs.getInt("COUNT");
            }
        } catch (SQLException e) {
            // The SQLException is logged with its vendor error code and rethrown unchanged, so the
            // transaction callback wraps it.
            log.error("Error reading old Ack Records from {}. ERROR CODE: {},{}", "AO_26C053_CW_READ_ACK_RECORD", e.getErrorCode(), e.getCause());
            throw e;
        }

        return result;
    }

    private String makeSearch(Connection conn, String databaseProductName) throws SQLException {
        String result = null;
        try (Statement ps = conn.createStatement()) {
            // The filter passes for any non-empty name, but the operator is identity either way,
            // so the query depends only on whether the name contains oracle: ALL_TABLES for it,
            // INFORMATION_SCHEMA.TABLES otherwise.
            String selectQuery = ReadConfirmationMigrationTableCheck.searchPreviousTableInInformationSchema(databaseProductName, s -> !s.isEmpty(), UnaryOperator.identity());
            ResultSet rs = ps.executeQuery(selectQuery);
            // If several rows match, only the last one read is kept.
            while (rs.next()) {
                result = rs.getString("TABLE_NAME");
            }
        } catch (SQLException e) {
            log.error("Error reading old Ack Records from {}. ERROR CODE: {},{}", "AO_26C053_CW_READ_ACK_RECORD", e.getErrorCode(), e.getCause());
            throw e;
        }

        return result;
    }

}
