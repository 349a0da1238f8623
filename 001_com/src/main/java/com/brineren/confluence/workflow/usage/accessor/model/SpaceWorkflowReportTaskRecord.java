package com.brineren.confluence.workflow.usage.accessor.model;

/**
 * The stored state of the last space workflows usage report run.
 */
public class SpaceWorkflowReportTaskRecord extends WorkflowReportTaskRecord {
}
