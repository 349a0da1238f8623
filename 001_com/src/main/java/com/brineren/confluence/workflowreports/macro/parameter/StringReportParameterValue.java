package com.brineren.confluence.workflowreports.macro.parameter;

import org.apache.commons.lang3.StringUtils;

/**
 * String report parameter value whose fallback also treats blank text as absent.
 */
public class StringReportParameterValue extends ReportParameterValue<String> {

    public StringReportParameterValue(String value) {
        super(value);
    }

    public StringReportParameterValue(String value, String defaultValue) {
        super(value, defaultValue);
    }

    @Override
    public String getValueOrDefault() {
        // Null, empty or whitespace-only input such as "  " yields defaultValue, which may itself
        // be null; "abc" comes back unchanged.
        return StringUtils.isNotBlank(value) ? value : defaultValue;
    }
}
