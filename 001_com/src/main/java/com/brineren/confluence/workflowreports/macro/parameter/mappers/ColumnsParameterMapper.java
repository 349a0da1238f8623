/*
 * Rewrites a columns-to-show parameter of either report kind so that its cleaned, comma-separated
 * list starts with a "title" entry. If an entry is already exactly "title", nothing is added. map
 * runs only when parameterCanBeMapped accepts the parameter. It then cleans the text from
 * getValueOrDefault, prepends "title" when needed and replaces the parameter's value with a new
 * string value.
 */
package com.brineren.confluence.workflowreports.macro.parameter.mappers;

import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ApprovalsReportParameters;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.model.StateReportParameters;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Extracts fields to show from parameters
 * This is needed to have the field "title" included by default
 */
public class ColumnsParameterMapper implements ParameterMapper {

    @Override
    public ReportParameter map(ReportParameter parameter) {
        if (parameterCanBeMapped(parameter)) {
            // The cleaned text has trimmed, non-empty entries only. An empty input cleans to "",
            // so the branch below turns it into "title,".
            String columnsToShow = cleanColumnsValue(((StringReportParameterValue)parameter.getValue()).getValueOrDefault());
            StringBuilder columns = new StringBuilder();
            // Each entry is compared whole, so only an exact "title" column counts as already
            // present and nothing is prepended.
            if(!Arrays.asList(columnsToShow.split(",")).contains("title"))
            {
                columns.append("title").append(",").append(columnsToShow);
            } else
            {
                columns.append(columnsToShow);
            }
            // The rewritten list is stored as both value and default, so later reads through
            // either one see the "title" column.
            parameter.setValue(new StringReportParameterValue(columns.toString(), columns.toString()));
        }
        return parameter;
    }

    @Override
    public boolean parameterCanBeMapped(ReportParameter parameter) {
        return (parameter.keyIs(StateReportParameters.COLUMNS_TO_SHOW.getKey()) ||
                parameter.keyIs(ApprovalsReportParameters.COLUMNS_TO_SHOW.getKey())) &&
                parameter.getValue() instanceof StringReportParameterValue;
    }

    private String cleanColumnsValue(String columnsValue) {
        // Example: " b, title ,,c" splits into five pieces. After trimming and dropping the empty
        // ones, they join as "b,title,c".
        return Arrays.stream(columnsValue.split(",")).map(String::trim).filter(column -> !column.isEmpty()).collect(Collectors.joining(","));
    }
}
