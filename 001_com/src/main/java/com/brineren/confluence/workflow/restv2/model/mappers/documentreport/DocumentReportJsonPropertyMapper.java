/*
 * Common contract that lets callers pass one report through several key-specific JSON mappers.
 */
package com.brineren.confluence.workflow.restv2.model.mappers.documentreport;

import com.brineren.confluence.workflow.restv2.model.documentreport.WorkflowsReportData;

public interface DocumentReportJsonPropertyMapper {
    WorkflowsReportData map( String key, String json, WorkflowsReportData result );

}
