// Stand-in for the host type com.atlassian.scheduler.config.JobId: the id of a scheduled job.
package com.atlassian.scheduler.config;

public final class JobId {
    private final String id;

    private JobId(String id) { this.id = id; }

    public static JobId of(String id) { return new JobId(id); }

    @Override public String toString() { return id; }
    @Override public boolean equals(Object o) { return o instanceof JobId && ((JobId) o).id.equals(id); }
    @Override public int hashCode() { return id.hashCode(); }
}
