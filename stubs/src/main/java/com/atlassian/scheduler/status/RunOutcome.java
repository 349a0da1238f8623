// Stand-in for the host type com.atlassian.scheduler.status.RunOutcome : how a job run ended.
package com.atlassian.scheduler.status;

public enum RunOutcome {
    SUCCESS, FAILED, ABORTED, UNAVAILABLE
}
