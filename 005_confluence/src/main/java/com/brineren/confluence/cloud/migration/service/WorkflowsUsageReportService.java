/*
 * Produces workflow usage reports, one grouped by spaces and one by pages.
 */
package com.brineren.confluence.cloud.migration.service;

import com.brineren.confluence.cloud.migration.service.model.WorkflowsUsageReport;

import java.util.List;

public interface WorkflowsUsageReportService {
    List<WorkflowsUsageReport> getSpacesReport();

    List<WorkflowsUsageReport> getPagesReport();

}
