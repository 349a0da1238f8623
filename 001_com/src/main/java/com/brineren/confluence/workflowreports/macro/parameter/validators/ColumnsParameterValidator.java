/*
 * Checks the columns-to-show parameter of either the state or the approvals report against the
 * list a subclass supplies. It takes the value, or the default when there is none, and splits it
 * on commas. It trims each name and throws a localized MacroException naming the first column that
 * is not in the list. Any other parameter, or a value that is not a StringReportParameterValue,
 * passes untouched and returns true.
 */
package com.brineren.confluence.workflowreports.macro.parameter.validators;

import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ApprovalsReportParameters;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.model.StateReportParameters;

import java.util.Arrays;
import java.util.List;

public class ColumnsParameterValidator implements ParameterValidator {
    public static final String TITLE_COLUMN = "title";
    public static final String STATE_COLUMN = "state";
    public static final String APPROVAL_STATUS_COLUMN = "status";
    public static final String APPROVAL_STATUS_COLUMN_ALIAS = "approval status";

    /**
     * Shared by both subclasses; "status" and "approval status" are both accepted as separate
     * entries.
     */
    protected static final List<String> commonValidColumns = Arrays.asList(TITLE_COLUMN, STATE_COLUMN, APPROVAL_STATUS_COLUMN, APPROVAL_STATUS_COLUMN_ALIAS);
    private final String appPluginKey;

    /**
     * Matching is exact and case-sensitive after trimming, so "Title" or "due  date" with two
     * spaces is rejected.
     */
    private final List<String> validColumns;

    public ColumnsParameterValidator(String appPluginKey, List<String> validColumns) {
        this.appPluginKey = appPluginKey;
        this.validColumns = validColumns;
    }

    @Override
    public boolean validate(ReportParameter parameter) throws MacroException {
        if ((StateReportParameters.COLUMNS_TO_SHOW.getKey().equals(parameter.getKey())
                ||
                ApprovalsReportParameters.COLUMNS_TO_SHOW.getKey().equals(parameter.getKey()))
                && parameter.getValue() instanceof StringReportParameterValue) {

            // Uses the default when no value is set, so the default is checked by the same rules.
            String paramValue = ((StringReportParameterValue) parameter.getValue()).getValueOrDefault();

            // For example "title, state" splits into "title" and " state", and both pass after
            // trimming. "title,,state" yields an empty name, which is not in the list and fails. A
            // trailing comma adds nothing, because split drops trailing empty strings.
            String[] columns = paramValue.split(",");

            for (String column : columns) {
                column = column.trim();
                if (!validColumns.contains(column)) {
                    // The key is built from the plugin key, and the bad name is passed as the
                    // message argument; checking stops at the first bad column.
                    throw new MacroException(ComalaI18nBean.getComalaI18nBean().getText(appPluginKey + ".document-states-report.error.params.columns", new String[]{column}));
                }
            }
        }
        return true;
    }
}
