// Stand-in for the host type com.atlassian.scheduler.JobRunnerResponse: the outcome of a job run with a message.
package com.atlassian.scheduler;

import com.atlassian.scheduler.status.RunOutcome;

public final class JobRunnerResponse {
    private final RunOutcome runOutcome;
    private final String message;

    private JobRunnerResponse(RunOutcome runOutcome, String message) {
        this.runOutcome = runOutcome;
        this.message = message;
    }

    public static JobRunnerResponse success() { return new JobRunnerResponse(RunOutcome.SUCCESS, null); }
    public static JobRunnerResponse success(String message) { return new JobRunnerResponse(RunOutcome.SUCCESS, message); }
    public static JobRunnerResponse failed(String message) { return new JobRunnerResponse(RunOutcome.FAILED, message); }
    public static JobRunnerResponse failed(Throwable cause) { return new JobRunnerResponse(RunOutcome.FAILED, String.valueOf(cause)); }
    public static JobRunnerResponse aborted(String message) { return new JobRunnerResponse(RunOutcome.ABORTED, message); }

    public RunOutcome getRunOutcome() { return runOutcome; }
    public String getMessage() { return message; }

    @Override
    public String toString() { return runOutcome + (message == null ? "" : ": " + message); }
}
