package com.brineren.confluence.workflow.usage.accessor.model;

/**
 * The stored state of the last page workflows usage report run.
 */
public class PageWorkflowReportTaskRecord extends WorkflowReportTaskRecord {
}
