/*
 * Builds the SQL text used to check the AO_26C053_CW_READ_ACK_RECORD table before a read
 * confirmation migration, and holds that migration's status. Both query builders take a database
 * name, a filter on that name and a formatting function. When the filter rejects the name, the
 * formatter is replaced by identity, so the inserted text stays as written. MigrationState is a
 * mutable holder for the status, record count, error and update time.
 */
package com.brineren.confluence.upgrade.readConfirmation.migration.status;

import com.brineren.confluence.upgrade.readConfirmation.migration.ReadConfirmationQueryMigrationStrings;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadConfirmationMigrationTableCheck extends ReadConfirmationQueryMigrationStrings {
    private static final Logger log = LoggerFactory.getLogger(ReadConfirmationMigrationTableCheck.class);
    public static final String MIGRATION_BANDANA_KEY = "com.brineren.workflows.readConfirmation.migration";

    /** This method allows one to generate the count query for the previous task acknowledged table
     *
     */
    static String countNumberOfRecordsFromOldTable(String type, Predicate<String> filter, UnaryOperator<String> format) {
        // The status manager passes a filter that rejects names containing "mysql". So for "mysql"
        // the table name goes in bare, while for "postgresql" it goes through the formatter.
        if (!filter.test(type))
            format = UnaryOperator.identity();

        String COUNT_OLD_TABLE = "SELECT COUNT(*) as COUNT FROM %s";
        // The alias COUNT is the column name the status manager reads back with getInt.
        String query = String.format(COUNT_OLD_TABLE, format.apply("AO_26C053_CW_READ_ACK_RECORD"));
        log.info("Driver name: {}, Query{}", type, query);

        return query;
    }

    /** This method allows one to run a search query in the information.schema table for the previous task acknowledged table
     *
     */
    static String searchPreviousTableInInformationSchema(String type, Predicate<String> filter, UnaryOperator<String> format) {
        if (!filter.test(type))
            format = UnaryOperator.identity();
        String COUNT_OLD_TABLE;
        // The check is case sensitive, so the type must already be lower case, as the status
        // manager makes it. The Oracle query has no placeholder, so String.format below ignores
        // the formatted "TABLES" argument.
        if (type.contains("oracle")) {
            COUNT_OLD_TABLE = "SELECT TABLE_NAME FROM ALL_TABLES where TABLE_NAME='AO_26C053_CW_READ_ACK_RECORD'";
        } else {
            COUNT_OLD_TABLE = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.%s where TABLE_NAME='AO_26C053_CW_READ_ACK_RECORD'";
        }
        String query = String.format(COUNT_OLD_TABLE, format.apply("TABLES"));
        log.info("Driver name: {}, Query{}", type, query);
        return query;
    }

    public static class MigrationState {
        private long updateTimestamp;
        private String error;
        /**
         * This is a boxed Integer, so it stays null until set.
         */
        private Integer numRecords;
        private STATUS status;

        public MigrationState(STATUS status) {
            this.status = status;
        }

        public enum STATUS {
            PENDING, MIGRATED
        }

        public STATUS getStatus() {
            return status;
        }

        public void setStatus(STATUS status) {
            this.status = status;
        }

        public long getUpdateTimestamp() {
            return updateTimestamp;
        }

        public void setUpdateTimestamp(long updateTimestamp) {
            this.updateTimestamp = updateTimestamp;
        }

        /**
         * Reads updateTimestamp as epoch milliseconds in the server's default zone. An unset
         * timestamp of 0 gives the start of 1970 in that zone.
         */
        public String getTimestampAsDate() {
            ZoneId z = ZoneId.systemDefault();
            ZonedDateTime zdt = ZonedDateTime.ofInstant(Instant.ofEpochMilli(updateTimestamp), z);
            return zdt.toString();
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }

        public Integer getNumRecords() {
            return numRecords;
        }

        public void setNumRecords(Integer numRecords) {
            this.numRecords = numRecords;
        }
    }
}
