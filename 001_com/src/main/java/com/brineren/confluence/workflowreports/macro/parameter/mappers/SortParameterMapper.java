/*
 * Rewrites the sort-field parameter so that "created by" becomes "createdBy". Every other field
 * name passes through unchanged.
 */
package com.brineren.confluence.workflowreports.macro.parameter.mappers;

import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.model.StateReportParameters;

/**
 * Translates sorting fields to database dialect
 */
public class SortParameterMapper implements ParameterMapper {



    @Override
    public ReportParameter map(ReportParameter parameter) {
        if (parameterCanBeMapped(parameter)) {
            // Reads the raw value, not getValueOrDefault. The replacement is built with the
            // single-argument constructor, so the old default is not passed on.
            String sortField = parameter.getValue().getValue().toString();
            // Only the exact lower-case "created by" is translated. "Created By" stays as it is.
            String translatedSort = "created by".equals(sortField) ? "createdBy" : sortField;
            parameter.setValue(new StringReportParameterValue(translatedSort));
        }
        return parameter;
    }

    @Override
    public boolean parameterCanBeMapped(ReportParameter parameter) {
        return parameter.keyIs(StateReportParameters.SORT.getKey()) && parameter.getValue() instanceof StringReportParameterValue;
    }


}
