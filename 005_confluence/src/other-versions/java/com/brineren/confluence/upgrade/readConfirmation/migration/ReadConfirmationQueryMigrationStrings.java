package com.brineren.confluence.upgrade.readConfirmation.migration;

import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the raw SQL for the migration. Identifiers are double-quoted only when the predicate
 * accepts the product name; otherwise they stay bare.
 */
public class ReadConfirmationQueryMigrationStrings {
    private static final Logger log = LoggerFactory.getLogger(ReadConfirmationQueryMigrationStrings.class);
    public static final String AO_26_C_053_CW_READ_ACK_RECORD="AO_26C053_CW_READ_ACK_RECORD";
    /**
     * Target table of the insert; the table above is the source that gets read and emptied.
     */
    protected static final String AO_5_DB_36_C_CW_READ_ACK_RECORD="AO_5DB36C_CW_READ_ACK_RECORD";

    protected static final String ACKNOWLEDGED_TIMESTAMP = "ACKNOWLEDGED_TIMESTAMP";
    protected static final String ASSIGNMENT_TYPE = "ASSIGNMENT_TYPE";
    protected static final String CLOSED_TIMESTAMP = "CLOSED_TIMESTAMP";
    protected static final String CREATION_TIMESTAMP = "CREATION_TIMESTAMP";
    protected static final String DUE_DATE_TIMESTAMP = "DUE_DATE_TIMESTAMP";
    protected static final String PAGE_ID = "PAGE_ID";
    protected static final String PAGE_STATE_ID = "PAGE_STATE_ID";
    protected static final String STATUS = "STATUS";
    protected static final String USER_KEY = "USER_KEY";


    /**
     * Adds double quotes around the provided text.
     *
     * @param text The string to be wrapped in double quotes.
     * @return The string enclosed in double quotes.
     */
    public static String addQuotes(String text)
    {
        return String.format("\"%s\"", text);
    }

    /**
     * Generates a SQL SELECT query to retrieve all rows from an old table.
     * The table name is dynamically formatted based on the provided driver type.
     *
     * @param databseProductName The driver type used to determine whether to apply formatting.
     * @param predicate A predicate function that determines whether the database product name should trigger formatting.
     * @param formatter A function that formats the table name if the predicate returns true.
     * @return A SQL SELECT query string.
     */
    public static String selectFromOldTable(String databseProductName,
                                            Predicate<String> predicate,
                                            UnaryOperator<String> formatter)
    {
        // A rejected name replaces the caller's formatter with identity, so the formatter passed
        // in is ignored.
        if (!predicate.test(databseProductName))
        {
            formatter = UnaryOperator.identity();
        }

        // With addQuotes this yields SELECT * FROM "AO_26C053_CW_READ_ACK_RECORD". For a mysql
        // name the table name stays unquoted.
        final String SELECT_OLD_TABLE = "SELECT * FROM %s";
        String query = String.format(SELECT_OLD_TABLE, formatter.apply(AO_26_C_053_CW_READ_ACK_RECORD));
        // Logs the full query at info level on every call.
        log.info("Driver name: {}, Query{}", databseProductName, query);
        return query;
    }

    /**
     * Generates a SQL DELETE query to remove all rows from an old table.
     * The table name is dynamically formatted based on the provided driver type.
     *
     * @param databaseProductName The driver type used to determine whether to apply formatting.
     * @param predicate A predicate function that determines whether the database product name should trigger formatting.
     * @param formatter A function that formats the table name if the predicate returns true.
     * @return A SQL DELETE query string.
     */
    public static String deleteOldTable(String databaseProductName,
                              Predicate<String> predicate,
                              UnaryOperator<String> formatter)
    {
        if (!predicate.test(databaseProductName))
        {
            formatter = UnaryOperator.identity();
        }

        // No WHERE clause, so every row is removed.
        final String DELETE_OLD_TABLE = "DELETE FROM %s";
        String query = String.format(DELETE_OLD_TABLE, formatter.apply(AO_26_C_053_CW_READ_ACK_RECORD));
        log.info("Driver name: {}, Query{}", databaseProductName, query);
        return query;
    }

    /**
     * Generates a SQL INSERT query to add a new record into the new table.
     * The table name and column names are dynamically formatted based on the provided driver type.
     *
     * @param driverName The driver type used to determine whether to apply formatting.
     * @param predicate A predicate function that determines whether the driver name should trigger formatting.
     * @param formatter A function that formats table and column names if the predicate returns true.
     * @return A SQL INSERT query string with placeholders for bind variables.
     */
    public static String insertNewRecordQuery(String driverName,
                                              Predicate<String> predicate,
                                              UnaryOperator<String> formatter)
    {
        if (!predicate.test(driverName))
        {
            formatter = UnaryOperator.identity();
        }

        // This column order fixes the bind indexes 1 to 9 used by insertOldRecordInNewTable.
        final String INSERT_NEW_RECORDS = "INSERT INTO  %s (%s, %s, %s, %s, %s, %s, %s, %s, %s) "
                +" VALUES (?, ?,?, ?, ?, ?, ?, ?, ?)";
        String query = String.format(INSERT_NEW_RECORDS
                ,formatter.apply(AO_5_DB_36_C_CW_READ_ACK_RECORD)
                ,formatter.apply(ACKNOWLEDGED_TIMESTAMP)
                ,formatter.apply(ASSIGNMENT_TYPE)
                ,formatter.apply(CLOSED_TIMESTAMP)
                ,formatter.apply(CREATION_TIMESTAMP)
                ,formatter.apply(DUE_DATE_TIMESTAMP)
                ,formatter.apply(PAGE_ID)
                ,formatter.apply(PAGE_STATE_ID)
                ,formatter.apply(STATUS)
                ,formatter.apply(USER_KEY)
        );
        log.info("Driver name: {}, Query{}", driverName, query);
        return query;
    }
}
