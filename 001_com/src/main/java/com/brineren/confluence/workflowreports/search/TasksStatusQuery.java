/*
 * Search query that matches content whose index field, named by the given filter, holds the text
 * "true". The filter picks the field, while the key stays fixed as tasksstatus. Equality is not
 * overridden, so two instances built on the same filter are unequal.
 */
package com.brineren.confluence.workflowreports.search;

import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.query.TermQuery;
import com.brineren.confluence.workflowreports.model.TasksReportFilter;

import java.util.Collections;
import java.util.List;

public class TasksStatusQuery implements SearchQuery {
    private TasksReportFilter filter;

    public TasksStatusQuery (TasksReportFilter filter) {
        this.filter = filter;
    }

    public String getFilterName() {
        return filter.getFieldName();
    }

    @Override
    public String getKey() {
        return "tasksstatus";
    }

    @Override
    public List getParameters() {
        return Collections.singletonList(filter.getFieldName());
    }

    @Override
    public SearchQuery expand() {
        // The field name is read from the filter when the query is expanded, not when it is built.
        return new TermQuery(getFilterName(), "true");
    }
}
