/*
 * Lombok data holder for one usage-report task: its Status, start time, duration, long-running
 * task id, progress and download URL. It has a builder and both constructors.
 */
package com.brineren.confluence.workflow.usage.task.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class WorkflowsUsageTask {

    private Status status;
    private Long startedAt;
    private String duration;
    private String longRunningTaskId;
    private Integer progress;
    private String downloadUrl;
}
