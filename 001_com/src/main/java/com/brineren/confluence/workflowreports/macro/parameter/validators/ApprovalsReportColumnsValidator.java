/*
 * Column validator for the approvals report, whose accepted names are the four shared columns plus
 * four approval-only columns; the combined list is handed to the base class, which does the
 * checking.
 */
package com.brineren.confluence.workflowreports.macro.parameter.validators;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ApprovalsReportColumnsValidator extends ColumnsParameterValidator {

    public static final String APPROVAL_COLUMN = "approval";
    public static final String APPROVERS_COLUMN = "approvers";
    public static final String PENDING_APPROVERS_COLUMN = "pending approvers";
    public static final String LAST_PAGE_UPDATE_COLUMN = "last page update";

    private static final List<String> approvalsEspecificColumns = Arrays.asList(APPROVAL_COLUMN, APPROVERS_COLUMN, PENDING_APPROVERS_COLUMN, LAST_PAGE_UPDATE_COLUMN);

    /**
     * Built once when the class loads: the shared names followed by the four above, giving eight
     * accepted values. It reaches the base class only through the constructor call below.
     */
    protected static final List<String> validColumns = Stream.concat(commonValidColumns.stream(), approvalsEspecificColumns.stream()).collect(Collectors.toList());

    public ApprovalsReportColumnsValidator(String appPluginKey) {
        super(appPluginKey, validColumns);
    }
}
