/*
 * Turns a CQL-filter parameter of either report kind from text such as "a:1, b:2" into lists of
 * name/value Field pairs, one list for the value and one for the default. parameterCanBeMapped
 * parses the text once, to check that at least one side yields a pair. map then parses it again to
 * build the replacement. Both calls must therefore see the same string value. Any exception during
 * the check is logged at debug level and leaves the parameter as plain text.
 */
package com.brineren.confluence.workflowreports.macro.parameter.mappers;

import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflowreports.macro.parameter.FieldListReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ApprovalsReportParameters;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.model.StateReportParameters;
import com.brineren.confluence.workflowreports.model.Field;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts fields from parameter
 * Field are represented as a list of types Field.
 * ie: a:1, b:2 -> list(field(a, 1), field(b, 2))
 */
public class FieldListParameterMapper implements ParameterMapper {

    private static final Logger log = LoggerFactory.getLogger(FieldListParameterMapper.class);

    @Override
    public ReportParameter map(ReportParameter parameter) {
        if (parameterCanBeMapped(parameter)) {
            // The check's parse result is not kept, so the text is parsed a second time here.
            FieldListReportParameterValue fieldListReportParameterValue = parseFields(parameter);
            parameter.setValue(fieldListReportParameterValue);
        }
        return parameter;
    }

    @Override
    public boolean parameterCanBeMapped(ReportParameter parameter) {
        if ((parameter.keyIs(StateReportParameters.CQL_FILTER.getKey())
                || parameter.keyIs(ApprovalsReportParameters.CQL_FILTER.getKey()))
                && parameter.getValue() instanceof StringReportParameterValue) {
            try {
                FieldListReportParameterValue fieldListReportParameterValue = parseFields(parameter);
                // The parameter is left as a string only when neither the value nor the default
                // yields a single pair.
                if(fieldListReportParameterValue.getValue().isEmpty() && fieldListReportParameterValue.getDefaultValue().isEmpty())
                {
                    return false;
                }
                return true;
            } catch (Exception e) {
                // Any parse exception makes the parameter unmappable instead of propagating out of
                // the check.
                log.debug("Error parsing fields from parameter:" + parameter + " reason:" + e.getMessage());
                return false;
            }
        }
        return false;
    }

    private List<Field> extractFieldsFromExpression(String fieldsExpression) {
        List<Field> fields = new ArrayList<>();

        for (String fieldExpression : MiscUtils.splitAndTrim(fieldsExpression)) {
            // Splits on every colon. "a:b:c" keeps name "a" and value "b" and drops the rest.
            // "abc" or "a:" gives a single token, so both name and value stay empty and the entry
            // is skipped.
            String[] splitField = fieldExpression.split(":");
            if (splitField.length > 0) {
                String name = splitField.length > 1 ? splitField[0] : "";
                String value = splitField.length > 1 ? splitField[1] : "";
                // Both parts must be non-blank after trimming, so ":1" or "a: " adds nothing.
                if (StringUtils.isNotBlank(name.trim()) && StringUtils.isNotBlank(value.trim())) {
                    fields.add(new Field(name.trim(), value.trim()));
                }
            }
        }
        return fields;
    }

    private FieldListReportParameterValue parseFields(ReportParameter parameter) {
        // The cast is unchecked, so callers must first confirm that the value is a
        // StringReportParameterValue, as parameterCanBeMapped does.
        StringReportParameterValue paramValue = (StringReportParameterValue)parameter.getValue();
        String fieldsValueExpression = paramValue.getValue();
        String defaultFieldsValueExpression = paramValue.getDefaultValue();
        List<Field> fieldsValue = extractFieldsFromExpression(fieldsValueExpression);
        List<Field> defaultFieldsValue = extractFieldsFromExpression(defaultFieldsValueExpression);
        return new FieldListReportParameterValue(fieldsValue, defaultFieldsValue);
    }


}
