// Stand-in for the host type com.atlassian.scheduler.config.JobRunnerKey: the key a JobRunner is registered under.
package com.atlassian.scheduler.config;

public final class JobRunnerKey {
    private final String key;

    private JobRunnerKey(String key) { this.key = key; }

    public static JobRunnerKey of(String key) { return new JobRunnerKey(key); }

    @Override public String toString() { return key; }
    @Override public boolean equals(Object o) { return o instanceof JobRunnerKey && ((JobRunnerKey) o).key.equals(key); }
    @Override public int hashCode() { return key.hashCode(); }
}
