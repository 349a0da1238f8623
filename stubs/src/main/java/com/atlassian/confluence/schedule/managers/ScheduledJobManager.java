// Stand-in for the host service com.atlassian.confluence.schedule.managers.ScheduledJobManager (bean
// "scheduledJobManager"): disabling a job takes it off the scheduler, enabling it puts it back.
package com.atlassian.confluence.schedule.managers;

import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@standin.HostService({"scheduledJobManager"})
public class ScheduledJobManager {
    private final SchedulerService schedulerService;
    private final Map<JobId, JobConfig> disabled = new ConcurrentHashMap<>();

    public ScheduledJobManager(SchedulerService schedulerService) { this.schedulerService = schedulerService; }

    public void disable(JobId jobId) {
        JobConfig config = schedulerService.getJobConfig(jobId);
        if (config != null) {
            disabled.put(jobId, config);
            schedulerService.unscheduleJob(jobId);
        }
    }

    public void enable(JobId jobId) {
        JobConfig config = disabled.remove(jobId);
        if (config != null) schedulerService.scheduleJob(jobId, config);
    }

    public boolean isDisabled(JobId jobId) { return disabled.containsKey(jobId); }
}
