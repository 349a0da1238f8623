/*
 * Column validator for the states report, whose accepted names are the four shared columns plus
 * nineteen state-only columns, 23 in total. Several entries are alternate spellings of the same
 * column. The list is handed to the base class, which trims each name and matches it exactly.
 */
package com.brineren.confluence.workflowreports.macro.parameter.validators;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StatesReportColumnsValidator  extends ColumnsParameterValidator {

    public static final String APPROVALS_COLUMN = "approvals";
    public static final String LAST_FINAL_VERSION_COLUMN = "last final version";
    public static final String STATE_CHANGED_DATE_COLUMN = "changed";
    public static final String STATE_CHANGED_BY_COLUMN = "changed by";
    public static final String LAST_FINAL_VERSION_APPROVERS_COLUMN = "last final version approvers";
    /**
     * Alternate spelling of "last final version". Both are only checked for membership here, and
     * nothing maps one onto the other.
     */
    public static final String LAST_FINAL_VERSION_COLUMN_ALIAS = "approved version";
    public static final String LAST_FINAL_VERSION_APPROVERS_COLUMN_ALIAS = "approved version approvers";
    public static final String LAST_FINAL_VERSION_DATE_COLUMN = "last final version date";
    public static final String LAST_FINAL_VERSION_DATE_COLUMN_ALIAS = "approved version date";
    public static final String DUEDATE_COLUMN = "duedate";
    /**
     * Accepted alongside "duedate". Because the base class matches exactly, other spacings or
     * letter cases of the name are rejected.
     */
    public static final String DUEDATE_COLUMN_ALIAS = "due date";
    public static final String READ_ACK_STATUS_COLUMN = "readackstatus";
    public static final String READ_ACK_STATUS_COLUMN_ALIAS = "readack status";
    public static final String UPDATED_BY_COLUMN = "updated by";
    public static final String UPDATED_DATE_COLUMN = "updated";
    public static final String CREATED_BY_COLUMN = "created by";
    public static final String CREATED_DATE_COLUMN = "created";
    public static final String WORKFLOW_COLUMN = "workflow";
    public static final String SPACE_COLUMN = "space";

    /**
     * Fixed-size list from Arrays.asList, used only to build validColumns below.
     */
    private static final List<String> statesEspecificColumns = Arrays.asList(
            APPROVALS_COLUMN,
            LAST_FINAL_VERSION_COLUMN,
            STATE_CHANGED_DATE_COLUMN,
            STATE_CHANGED_BY_COLUMN,
            LAST_FINAL_VERSION_APPROVERS_COLUMN,
            LAST_FINAL_VERSION_COLUMN_ALIAS,
            LAST_FINAL_VERSION_APPROVERS_COLUMN_ALIAS,
            LAST_FINAL_VERSION_DATE_COLUMN,
            LAST_FINAL_VERSION_DATE_COLUMN_ALIAS,
            DUEDATE_COLUMN,
            DUEDATE_COLUMN_ALIAS,
            READ_ACK_STATUS_COLUMN,
            READ_ACK_STATUS_COLUMN_ALIAS,
            UPDATED_BY_COLUMN,
            UPDATED_DATE_COLUMN,
            CREATED_BY_COLUMN,
            CREATED_DATE_COLUMN,
            WORKFLOW_COLUMN,
            SPACE_COLUMN);

    /**
     * The shared four names followed by the nineteen above, built once when the class loads.
     */
    protected static final List<String> validColumns = Stream.concat(commonValidColumns.stream(), statesEspecificColumns.stream()).collect(Collectors.toList());

    public StatesReportColumnsValidator(String appPluginKey) {
        super(appPluginKey, validColumns);
    }
}
