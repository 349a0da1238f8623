package com.brineren.confluence.workflowreports.macro.parameter.validators;

import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;

/**
 * The shown implementations return true for parameters they do not handle and report failure by
 * throwing, never by returning false.
 */
public interface ParameterValidator {

    /**
     * Parameter value validation
     *
     * @param parameter to validate
     * @return true if validation is successful
     * @throws MacroException if validation fails
     */
    boolean validate(ReportParameter parameter) throws MacroException;
}
