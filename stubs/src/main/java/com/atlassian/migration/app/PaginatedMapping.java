// Stand-in for the host type com.atlassian.migration.app.PaginatedMapping (App Migration Platform): the
// server-to-cloud id mappings of a namespace, read page by page; next() moves to the next page.
package com.atlassian.migration.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PaginatedMapping {
    private final List<Map.Entry<String, String>> all;
    private final int pageSize;
    private int from = -1;

    public PaginatedMapping(Map<String, String> mapping, int pageSize) {
        this.all = new ArrayList<>(mapping.entrySet());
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

    public Map<String, String> getMapping() {
        if (from < 0) {
            return Collections.emptyMap();
        }
        Map<String, String> page = new LinkedHashMap<>();
        all.subList(from, Math.min(from + pageSize, all.size())).forEach(e -> page.put(e.getKey(), e.getValue()));
        return page;
    }
}
