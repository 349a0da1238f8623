/*
 * Splits comma-separated space, label, state and workflow parameters of both report kinds into
 * lists of strings. The value and the default each get their own list, and both are stored as a
 * StringListReportParameterValue. Entries are trimmed and blank ones are dropped.
 */
package com.brineren.confluence.workflowreports.macro.parameter.mappers;

import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflowreports.macro.parameter.StringListReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ApprovalsReportParameters;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.model.StateReportParameters;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class StringListParameterMapper implements ParameterMapper {

    @Override
    public ReportParameter map(ReportParameter parameter) {
        if(parameterCanBeMapped(parameter))
        {
            StringReportParameterValue paramValue = (StringReportParameterValue) parameter.getValue();
            // Value and default are read separately, not through getValueOrDefault, so the choice
            // between the two lists is left to whoever reads the new value later.
            String fieldsValueExpression = paramValue.getValue();
            String defaultFieldsValueExpression = paramValue.getDefaultValue();
            List<String> fieldsValue = extractValuesFromExpression(fieldsValueExpression);
            List<String> defaultFieldsValue = extractValuesFromExpression(defaultFieldsValueExpression);
            parameter.setValue( new StringListReportParameterValue(fieldsValue, defaultFieldsValue));
        }
        return parameter;
    }

    @Override
    public boolean parameterCanBeMapped(ReportParameter parameter) {
        // Space keys are also accepted by SpaceParameterMapper, which requires a
        // StringReportParameterValue. If this mapper runs first, the space parameter becomes a
        // list and "@self" or "@all" is no longer resolved by that mapper.
        return 	(parameter.getValue() instanceof StringReportParameterValue) &&
                 (parameter.keyIs(StateReportParameters.SPACE.getKey()) ||
                  parameter.keyIs(StateReportParameters.LABEL.getKey())    ||
                  parameter.keyIs(StateReportParameters.STATE.getKey())    ||
                  parameter.keyIs(StateReportParameters.WORKFLOW.getKey())  ||
                  parameter.keyIs(ApprovalsReportParameters.SPACE.getKey())    ||
                  parameter.keyIs(ApprovalsReportParameters.LABEL.getKey())    ||
                  parameter.keyIs(ApprovalsReportParameters.STATE.getKey())    ||
                  parameter.keyIs(ApprovalsReportParameters.WORKFLOW.getKey()));
    }

    private List<String> extractValuesFromExpression(String commaSeparatedValues) {
        List<String> values = new ArrayList<>();

        for (String value : MiscUtils.splitAndTrim(commaSeparatedValues)) {
            // Each entry is trimmed and skipped if blank, whatever the splitting helper returns,
            // so only non-empty trimmed strings reach the list.
            if(StringUtils.isNotBlank(value.trim()))
            {
                values.add(value.trim());
            }
        }

        return values;
    }
}
