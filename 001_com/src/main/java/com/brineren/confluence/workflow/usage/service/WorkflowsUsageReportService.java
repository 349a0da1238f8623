/*
 * Declares the workflow usage report operations. These build report entries for page, space,
 * restrictions-content and metadata workflows, read and save the stored state of each report
 * kind's long-running task, and package a report type's generated files into a zip.
 */
package com.brineren.confluence.workflow.usage.service;

import com.atlassian.confluence.api.model.content.Space;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.usage.model.MetadataWorkflowReportEntry;
import com.brineren.confluence.workflow.usage.model.PageWorkflowReportEntry;
import com.brineren.confluence.workflow.usage.model.RestrictionsContentWorkflowReportEntry;
import com.brineren.confluence.workflow.usage.model.SpaceWorkflowReportEntry;
import com.brineren.confluence.workflow.usage.task.model.WorkflowsUsageTask;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public interface WorkflowsUsageReportService {

    /**
     * Only active page workflows of the space are included; a WorkflowException from the lookup
     * reaches the caller.
     */
    List<PageWorkflowReportEntry> getActivePageWorkflowReportsBySpace(Space space) throws WorkflowException;

    List<SpaceWorkflowReportEntry> getSpaceWorkflowsReport(Space space) throws WorkflowException;

    WorkflowsUsageTask getPageWorkflowsUsageReportTask();

    WorkflowsUsageTask getSpaceWorkflowsUsageReportTask();

    void savePageWorkflowsUsageReportTask(WorkflowsUsageTask workflowsUsageTask);

    void saveSpaceWorkflowsUsageReportTask(WorkflowsUsageTask workflowsUsageTask);

    /**
     * Returns the path of a new zip built from the files already generated for the given type.
     */
    Path getCsvFile(String type) throws IOException;

    WorkflowsUsageTask getRestrictionsWorkflowUsageReportTask();

    void saveRestrictionsWorkflowsUsageReportTask(WorkflowsUsageTask workflowsUsageTask);

    List<RestrictionsContentWorkflowReportEntry> getRestrictionsContentWorkflowsReport(List<String> spaceKeys);

    WorkflowsUsageTask getMetadataUsageReportTask();

    void saveMetadataWorkflowsUsageReportTask(WorkflowsUsageTask workflowsUsageTask);

    List<MetadataWorkflowReportEntry> getMetadataWorkflowsReport();
}
