/*
 * Contract for saving and loading the four usage report task records and for producing the
 * metadata workflow usage report. Each record type has a matching get and save method.
 */
package com.brineren.confluence.workflow.usage.accessor;

import com.brineren.confluence.workflow.usage.accessor.model.MetadataWorkflowReportTaskRecord;
import com.brineren.confluence.workflow.usage.accessor.model.PageWorkflowReportTaskRecord;
import com.brineren.confluence.workflow.usage.accessor.model.RestrictionsWorkflowReportTaskRecord;
import com.brineren.confluence.workflow.usage.accessor.model.SpaceWorkflowReportTaskRecord;
import com.brineren.confluence.workflow.usage.model.MetadataWorkflowReportEntry;

import java.util.List;

public interface WorkflowsUsageReportAccessor {

    /**
     * In the default implementation, a getter returns null when no record is stored or when the
     * stored record cannot be read.
     */
    PageWorkflowReportTaskRecord getPageWorkflowsReportTaskRecord();

    void savePageWorkflowsReportTaskRecord(PageWorkflowReportTaskRecord pageWorkflowReportTaskRecord);

    SpaceWorkflowReportTaskRecord getSpaceWorkflowsReportTaskRecord();

    void saveSpaceWorkflowsReportTaskRecord(SpaceWorkflowReportTaskRecord spaceWorkflowReportTaskRecord);

    RestrictionsWorkflowReportTaskRecord getRestrictionsWorkflowsReportTaskRecord();

    void saveRestrictionsWorkflowsReportTaskRecord(RestrictionsWorkflowReportTaskRecord restrictionsWorkflowReportTaskRecord);

    MetadataWorkflowReportTaskRecord getMetadataWorkflowReportTaskRecord();

    void saveMetadataReportTaskRecord(MetadataWorkflowReportTaskRecord metadataWorkflowReportTaskRecord);

    /**
     * The default implementation builds this report live from current content, not from a stored
     * record.
     */
    List<MetadataWorkflowReportEntry> getMetadataWorkflowsReport();
}
