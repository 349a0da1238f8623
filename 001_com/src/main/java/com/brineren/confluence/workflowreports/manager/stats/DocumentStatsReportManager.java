/*
 * Contract for building a report of document counts per workflow state from the given report
 * options.
 */
package com.brineren.confluence.workflowreports.manager.stats;

import com.brineren.confluence.workflowreports.model.stats.DocumentStatsReport;
import com.brineren.confluence.workflowreports.model.stats.DocumentStatsReportOptions;

public interface DocumentStatsReportManager {
    DocumentStatsReport createReport(DocumentStatsReportOptions statsReportOptions);
}
