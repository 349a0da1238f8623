package com.brineren.confluence.workflowreports.macro.parameter.mappers;

import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;

/**
 * Given some parameters produce another result set
 */
public interface ParameterMapper {
    /**
     * Every implementation here returns the same parameter, replacing its value when it matches.
     */
    ReportParameter map(ReportParameter parameter);

    boolean parameterCanBeMapped(ReportParameter parameter);
}
