/*
 * Holds the saved state of one space run (upgrade, pre-check or revert): status, start time in
 * epoch milliseconds, long-running task id, progress and error count. Lombok generates the
 * accessors and both constructors.
 */
package com.brineren.confluence.documentActivity.upgrade.entity.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class UpgradeTask {
    private Status status;
    private Long startedAt;
    private String duration;
    private String longRunningTaskId;
    private Integer progress;
    private Integer numErrors;
    private String support;
    private String phase;


    /**
     * Keeps the task id but clears timing, support, error and phase data, and sets progress to 0
     * rather than null.
     */
    public void cancelUpgradeTask(boolean upgrade){
        setStatus(Status.getCancelStatus(upgrade));
        setStartedAt(null);
        setDuration(null);
        setSupport(null);
        setNumErrors(null);
        setPhase(null);
        setProgress(0);
    }
}
