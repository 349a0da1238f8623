/*
 * Report parameter value holding a list of fields, with an optional default list; all behaviour
 * comes from the generic base class.
 */
package com.brineren.confluence.workflowreports.macro.parameter;

import com.brineren.confluence.workflowreports.model.Field;

import java.util.List;

public class FieldListReportParameterValue extends ReportParameterValue<List<Field>> {

    public FieldListReportParameterValue(List<Field> value) {
        super(value);
    }

    public FieldListReportParameterValue(List<Field> value, List<Field> defaultValue) {
        super(value, defaultValue);
    }
}
