package com.brineren.confluence.workflow.usage.accessor.model;

/**
 * The stored state of the last metadata workflows usage report run.
 */
public class MetadataWorkflowReportTaskRecord extends WorkflowReportTaskRecord {
}
