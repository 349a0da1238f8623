package com.brineren.confluence.upgrade.readConfirmation.migration.status;

import com.brineren.confluence.upgrade.readConfirmation.migration.ReadConfirmationQueryMigrationStrings;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the SQL used to detect the old read-acknowledgement table and to count its rows.
 */
public class ReadConfirmationMigrationTableCheck extends ReadConfirmationQueryMigrationStrings {

    private static final Logger log = LoggerFactory.getLogger(ReadConfirmationMigrationTableCheck.class);

    public static final String MIGRATION_BANDANA_KEY = "com.brineren.workflows.readConfirmation.migration";


    /**
     * Return the query to count the number of records in the old table for the given db name.
     *
     * @param driverName   A string representing the name of the database.
     * @param filter       A predicate tested against the driverName above.
     * @param stringFormat An operator that reformats the table name; replaced by identity when the filter rejects the driverName
     * @return the query text.
     */
    static String countNumberOfRecordsFromOldTable(String driverName,
                                                   Predicate<String> filter,
                                                   UnaryOperator<String> stringFormat) {
        // The filter decides per database whether stringFormat applies. A rejected name falls back
        // to the bare table name.
        if (!filter.test(driverName)) {
            stringFormat = UnaryOperator.identity();
        }

        // The alias COUNT is the column makeCount reads by name, so renaming it breaks the lookup.
        // With identity the query is SELECT COUNT(*) as COUNT FROM AO_26C053_CW_READ_ACK_RECORD.
        final String COUNT_OLD_TABLE = "SELECT COUNT(*) as COUNT FROM %s";
        String query = String.format(COUNT_OLD_TABLE, stringFormat.apply("AO_26C053_CW_READ_ACK_RECORD"));
        log.info("Driver name: {}, Query{}", driverName, query);
        return query;
    }

    /**
     * Return the query to search the table name within the schema conf for the given db name.
     *
     * @param driverName   A string representing the name of the database.
     * @param filter       A predicate tested against the driverName above.
     * @param stringFormat An operator that reformats the schema table name; replaced by identity when the filter rejects the driverName
     * @return the query text.
     */
     static String searchPreviousTableInInformationSchema(String driverName, Predicate<String> filter,
                                                                UnaryOperator<String> stringFormat) {
        if (!filter.test(driverName)) {
            stringFormat = UnaryOperator.identity();
        }
        final String COUNT_OLD_TABLE;
        // contains is case-sensitive, so only a name with lower-case "oracle" uses ALL_TABLES.
        // That text has no %s, so stringFormat has no effect there. Every other database queries
        // INFORMATION_SCHEMA.TABLES after formatting.
        if (driverName.contains("oracle")) {
            COUNT_OLD_TABLE = "SELECT TABLE_NAME FROM ALL_TABLES where TABLE_NAME='AO_26C053_CW_READ_ACK_RECORD'";
        } else {
            COUNT_OLD_TABLE = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.%s where TABLE_NAME='AO_26C053_CW_READ_ACK_RECORD'";
        }

        String query = String.format(COUNT_OLD_TABLE, stringFormat.apply("TABLES"));
        log.info("Driver name: {}, Query{}", driverName, query);
        return query;
    }


    /**
     * Status record for the migration. error and numRecords stay null until set.
     */
    public static class MigrationState {
        public enum STATUS {PENDING, MIGRATED}

        private STATUS status;

        /**
         * Milliseconds since the epoch; 0 until set.
         */
        private long updateTimestamp;
        private String error;
        private Integer numRecords;


        public MigrationState(STATUS status) {
            this.status = status;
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
         * Rendered in the server's default zone. For example, 0 in zone UTC gives
         * 1970-01-01T00:00Z[UTC].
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
