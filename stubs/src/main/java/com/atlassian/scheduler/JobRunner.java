// Stand-in for the host type com.atlassian.scheduler.JobRunner: the work of a scheduled job.
package com.atlassian.scheduler;

public interface JobRunner {
    JobRunnerResponse runJob(JobRunnerRequest request);
}
