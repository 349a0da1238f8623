// Stand-in for the host type com.atlassian.migration.app.PaginatedContainers (App Migration Platform):
// the containers of a transfer, read page by page; next() moves to the next page.
package com.atlassian.migration.app;

import java.util.Collections;
import java.util.List;

public class PaginatedContainers {
    private final List<ContainerV1> all;
    private final int pageSize;
    private int from = -1;

    public PaginatedContainers(List<ContainerV1> all, int pageSize) {
        this.all = all;
        this.pageSize = Math.max(1, pageSize);
    }

    public boolean next() {
        int start = from < 0 ? 0 : from + pageSize;
        if (start >= all.size()) {
            return false;
        }
        from = start;
        return true;
    }

    public List<ContainerV1> getContainers() {
        return from < 0 ? Collections.emptyList() : all.subList(from, Math.min(from + pageSize, all.size()));
    }
}
