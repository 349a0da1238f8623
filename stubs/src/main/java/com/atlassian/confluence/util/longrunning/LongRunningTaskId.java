// Stand-in for the host type com.atlassian.confluence.util.longrunning.LongRunningTaskId: the id under which
// the long running task manager keeps a task.
package com.atlassian.confluence.util.longrunning;

import com.atlassian.confluence.api.model.longtasks.LongTaskId;

import java.util.Objects;
import java.util.UUID;

public final class LongRunningTaskId {

    private final String id;

    private LongRunningTaskId(String id) {
        this.id = id;
    }

    public static LongRunningTaskId newInstance() {
        return new LongRunningTaskId(UUID.randomUUID().toString());
    }

    public static LongRunningTaskId valueOf(String id) {
        return new LongRunningTaskId(id);
    }

    public static LongRunningTaskId from(LongTaskId longTaskId) {
        return new LongRunningTaskId(longTaskId.serialise());
    }

    public LongTaskId asLongTaskId() {
        return LongTaskId.deserialise(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongRunningTaskId && Objects.equals(id, ((LongRunningTaskId) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
