// Stand-in for the host type com.atlassian.scheduler.config.JobConfig: which runner a job uses, when, with what parameters.
package com.atlassian.scheduler.config;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class JobConfig {
    private final JobRunnerKey jobRunnerKey;
    private final Map<String, Serializable> parameters;
    private final String schedule;

    private JobConfig(JobRunnerKey jobRunnerKey, Map<String, Serializable> parameters, String schedule) {
        this.jobRunnerKey = jobRunnerKey;
        this.parameters = parameters;
        this.schedule = schedule;
    }

    public static JobConfig forJobRunnerKey(JobRunnerKey key) { return new JobConfig(key, new HashMap<>(), null); }

    /** The schedule as written in the descriptor (a cron expression or a repeat interval); the host runs jobs on demand only. */
    public JobConfig withSchedule(String schedule) { return new JobConfig(jobRunnerKey, parameters, schedule); }

    public JobRunnerKey getJobRunnerKey() { return jobRunnerKey; }
    public Map<String, Serializable> getParameters() { return parameters; }
}
