/*
 * Holds one task's status, start time, duration text and long-running task id; Lombok generates
 * the accessors and both constructors.
 */
package com.brineren.confluence.workflow.usage.accessor.model;

import com.brineren.confluence.workflow.usage.task.model.Status;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class WorkflowReportTaskRecord {

	private Status status;
	private Long startedAt;
	private String duration;
	private String longRunningTaskId;
}
