package com.brineren.confluence.workflowreports.macro.parameter;

import java.util.List;

/**
 * Report parameter value holding a list of strings, with an optional default list, relying on the
 * generic base class.
 */
public class StringListReportParameterValue extends ReportParameterValue<List<String>> {

    public StringListReportParameterValue(List<String> value) {
        super(value);
    }

    public StringListReportParameterValue(List<String> value, List<String> defaultValue) {
        super(value, defaultValue);
    }
}
