// Stand-in for the host type com.atlassian.confluence.api.model.longtasks.LongTaskId: the public id of a long
// running task, as text.
package com.atlassian.confluence.api.model.longtasks;

import java.util.Objects;

public final class LongTaskId {

    private final String id;

    private LongTaskId(String id) {
        this.id = id;
    }

    public static LongTaskId deserialise(String id) {
        return new LongTaskId(id);
    }

    public String serialise() {
        return id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongTaskId && Objects.equals(id, ((LongTaskId) o).id);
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
