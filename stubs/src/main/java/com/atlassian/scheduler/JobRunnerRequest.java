// Stand-in for the host type com.atlassian.scheduler.JobRunnerRequest: one run of a job.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobId;


public interface JobRunnerRequest {

    JobId getJobId();

    boolean isCancellationRequested();
}
