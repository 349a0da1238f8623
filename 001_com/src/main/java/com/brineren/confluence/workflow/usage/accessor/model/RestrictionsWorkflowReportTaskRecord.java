package com.brineren.confluence.workflow.usage.accessor.model;

/**
 * The stored state of the last restrictions workflows usage report run.
 */
public class RestrictionsWorkflowReportTaskRecord extends WorkflowReportTaskRecord {
}
