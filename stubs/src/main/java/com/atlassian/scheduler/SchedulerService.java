// Stand-in for the host type com.atlassian.scheduler.SchedulerService: job runners registered by key and jobs
// scheduled for them; the host runs a job on demand (runNow), synchronously in the calling thread.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import standin.HostService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@HostService({"schedulerService"})
public class SchedulerService {
    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, JobConfig> jobs = java.util.Collections.synchronizedMap(new LinkedHashMap<>());

    public void registerJobRunner(JobRunnerKey key, JobRunner runner) { runners.put(key, runner); }

    public void scheduleJob(JobId jobId, JobConfig config) { jobs.put(jobId, config); }

    public void unscheduleJob(JobId jobId) { jobs.remove(jobId); }

    public JobConfig getJobConfig(JobId jobId) { return jobs.get(jobId); }

    public List<JobId> getJobIds() {
        synchronized (jobs) {
            return new ArrayList<>(jobs.keySet());
        }
    }

    /** Runs the job now; null when no such job or no runner for it. */
    public JobRunnerResponse runNow(JobId jobId) {
        JobConfig config = jobs.get(jobId);
        JobRunner runner = config == null ? null : runners.get(config.getJobRunnerKey());
        if (runner == null) return null;
        return runner.runJob(new JobRunnerRequest() {
            @Override public JobId getJobId() { return jobId; }
            @Override public boolean isCancellationRequested() { return false; }
        });
    }
}
