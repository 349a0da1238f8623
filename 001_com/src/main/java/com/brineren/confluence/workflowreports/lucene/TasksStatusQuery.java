/*
 * Describes a search for tasks by status, where the wrapped TasksReportFilter supplies the field
 * name that TaskStatusQueryMapper matches against "true".
 */
package com.brineren.confluence.workflowreports.lucene;

import com.atlassian.confluence.search.v2.SearchQuery;
import com.brineren.confluence.workflowreports.model.TasksReportFilter;

import java.util.Collections;
import java.util.List;

public class TasksStatusQuery implements SearchQuery {

    /**
     * Must be non-null before getFilterName or getParameters is called, since both dereference it.
     */
    private TasksReportFilter filter;

    public TasksStatusQuery(final TasksReportFilter filter) {
        this.filter = filter;
    }

    public String getFilterName() {
        return filter.getFieldName();
    }


    public String getKey() {
        return "tasksstatus";
    }

    public List getParameters() {
        // The filter's field name is the only parameter; the matched value "true" is fixed in the
        // mapper, not carried here.
        return Collections.singletonList(filter.getFieldName());
    }
}
