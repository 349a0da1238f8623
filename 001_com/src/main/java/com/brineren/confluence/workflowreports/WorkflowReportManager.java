/*
 * Builds WorkflowReportOptions either from macro info or from a plain parameter map, and creates a
 * WorkflowReport from such options together with a PaginationSupport that controls the page of
 * results.
 */
package com.brineren.confluence.workflowreports;

import com.brineren.confluence.util.pagination.PaginationSupport;
import com.brineren.confluence.workflowreports.model.WorkflowReport;
import com.brineren.confluence.workflowreports.model.WorkflowReportOptions;

import java.util.Map;

import net.customware.confluence.reporting.query.QueryException;

import org.randombits.confluence.support.MacroInfo;

public interface WorkflowReportManager {

    int DEFAULT_ENTRIES = 20;
    int MAX_ALLOWED_ENTRIES = 500;

    WorkflowReport createReport(WorkflowReportOptions options, PaginationSupport<?> paginationSupport);

    WorkflowReportOptions makeOptions(MacroInfo info) throws QueryException;

    WorkflowReportOptions makeOptions(Map<String, String> parms);
}
