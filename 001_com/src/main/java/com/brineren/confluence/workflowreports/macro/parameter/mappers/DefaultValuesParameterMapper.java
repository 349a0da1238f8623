/*
 * Accepts every parameter and writes the result of getValueOrDefault back into the same value
 * object. The parameter is changed in place and returned.
 */
package com.brineren.confluence.workflowreports.macro.parameter.mappers;

import com.brineren.confluence.workflowreports.macro.parameter.ReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;

public class DefaultValuesParameterMapper implements ParameterMapper {

    @Override
    public ReportParameter map(ReportParameter parameter) {
        ReportParameterValue value = parameter.getValue();
        value.setValue(value.getValueOrDefault());
        return parameter;

    }

    @Override
    public boolean parameterCanBeMapped(ReportParameter parameter) {
        // Always true, and map does not consult it, so no parameter is ever skipped.
        return true;
    }
}
