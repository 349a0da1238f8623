package com.brineren.confluence.upgrade.readConfirmation.migration;

import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queries used to migrate {@link BaseReadAckRecord} from one Table to another in the database.
 */
public class ReadConfirmationQueryMigrationStrings {
    private static final Logger log = LoggerFactory.getLogger(ReadConfirmationQueryMigrationStrings.class);

    /**
     * Old table: its rows are read and then all deleted.
     */
    public static final  String AO_26_C_053_CW_READ_ACK_RECORD = "AO_26C053_CW_READ_ACK_RECORD";
    /**
     * New table that receives the migrated rows.
     */
    protected static final String AO_5_DB_36_C_CW_READ_ACK_RECORD = "AO_5DB36C_CW_READ_ACK_RECORD";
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
     * Adds quotes to the string
     * @param text used for the sql query
     * @return a String surrounded by quotes
     */
    public static String addQuotes(String text) {
        // Double quotes make these upper-case names case-sensitive SQL identifiers, so databases
        // that fold unquoted names to lower case still find them. For example, PAGE_ID becomes
        // "PAGE_ID".
        return String.format("\"%s\"", text);
    }

    /**
     * Selects the records to migrate
     * @param type database product name
     * @param filter String predicate deciding whether the names are formatted
     * @param format Unary operation to format the names, e.g. adding quotes
     * @return a select query with the fields and quotes specified.
     */
    public static String selectFromOldTable(String type, Predicate<String> filter, UnaryOperator<String> format) {
        // When the filter rejects the type, names go out unquoted. With the callers' filter this
        // happens for MySQL, which does not treat double quotes as identifier quotes by default.
        if (!filter.test(type)) {
            format = UnaryOperator.identity();
        }
        final String SELECT_OLD_TABLE = "SELECT * FROM %s";
        String query = String.format(SELECT_OLD_TABLE,
                format.apply(AO_26_C_053_CW_READ_ACK_RECORD)
        );
        log.info ("Driver name: {}, Query{}",type,query);
        return query;
    }

    /**
     * Fetches deletion query
     * @param type database product name
     * @param filter String predicate deciding whether the names are formatted
     * @param format Unary operation to format the names, e.g. adding quotes
     * @return A delete query
     */
    public static String deleteOldTable(String type, Predicate<String> filter, UnaryOperator<String> format) {
        if (!filter.test(type)) {
            format = UnaryOperator.identity();
        }
        // There is no WHERE clause, so every row of the old table is deleted.
        final String DELETE_OLD_TABLE = "DELETE FROM %s";
        String query =  String.format(DELETE_OLD_TABLE,
                format.apply(AO_26_C_053_CW_READ_ACK_RECORD )
        );
        log.info ("Driver name: {}, Query{}",type,query);
        return query;
    }

    /**
     * Insertion query for {@link BaseReadAckRecord} records
     * @param type database product name
     * @param filter String predicate deciding whether the names are formatted
     * @param format Unary operation to format the names, e.g. adding quotes
     * @return A insertion query using {@link java.sql.PreparedStatement}.
     */
    public static String insertNewRecordQuery(String type, Predicate<String> filter, UnaryOperator<String> format) {
        if (!filter.test(type)) {
            format = UnaryOperator.identity();
        }
        // This column order fixes the parameter indexes used when binding; there are nine columns
        // and nine placeholders.
        final String INSERT_NEW_RECORDS = "INSERT INTO  %s " +
                "(%s, %s, %s, %s, %s, %s, %s, %s, %s)  VALUES (?, ?,?, ?, ?, ?, ?, ?, ?)";
        String query = String.format(INSERT_NEW_RECORDS,
                format.apply(AO_5_DB_36_C_CW_READ_ACK_RECORD),
                format.apply(ACKNOWLEDGED_TIMESTAMP),
                format.apply(ASSIGNMENT_TYPE),
                format.apply(CLOSED_TIMESTAMP),
                format.apply(CREATION_TIMESTAMP),
                format.apply(DUE_DATE_TIMESTAMP),
                format.apply(PAGE_ID),
                format.apply(PAGE_STATE_ID),
                format.apply(STATUS),
                format.apply(USER_KEY));
        log.info ("Driver name: {}, Query{}",type,query);
        return query;
    }
}
