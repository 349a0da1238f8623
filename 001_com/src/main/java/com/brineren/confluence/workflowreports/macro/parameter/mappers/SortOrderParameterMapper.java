/*
 * Converts the sort-order parameter into "ASC" or "DESC" and replaces its value with a new string
 * value.
 */
package com.brineren.confluence.workflowreports.macro.parameter.mappers;

import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.model.StateReportParameters;

/**
 * Translates directions to database dialect
 */
public class SortOrderParameterMapper implements ParameterMapper {



    @Override
    public ReportParameter map(ReportParameter parameter) {

        if (parameterCanBeMapped(parameter)) {
            // Only the exact, case-sensitive text "ascending" gives "ASC". "Ascending", "asc" or
            // "" all give "DESC". The raw value is read, not the default.
            String translatedOrder = parameter.getValue().getValue().toString().equals("ascending") ? "ASC" : "DESC";
            parameter.setValue(new StringReportParameterValue(translatedOrder));
        }
        return parameter;
    }

    @Override
    public boolean parameterCanBeMapped(ReportParameter parameter) {
        return parameter.keyIs(StateReportParameters.SORT_ORDER.getKey()) && parameter.getValue() instanceof StringReportParameterValue;
    }
}
