/*
 * Search query for content on a named workflow, matched through the workflownamehash index field.
 * Expand searches that field for the lowercase hex form of the name's String hash code. Equality,
 * hash code and parameters use the raw name.
 */
package com.brineren.confluence.workflowreports.search;

import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.query.TermQuery;

import java.util.Collections;
import java.util.List;

public class WorkflowNameQuery implements SearchQuery {
    private String workflowName;

    public WorkflowNameQuery(String workflowName) {
        this.workflowName = workflowName;
    }

    @Override
    public String getKey() {
        return "workflownamehash";
    }

    @Override
    public List getParameters() {
        return Collections.singletonList(workflowName);
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public String getFieldName() {
        return "workflownamehash";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WorkflowNameQuery that = (WorkflowNameQuery) o;

        return workflowName != null ? workflowName.equals(that.workflowName) : that.workflowName == null;
    }

    @Override
    public int hashCode() {
        return workflowName != null ? workflowName.hashCode() : 0;
    }

    @Override
    public SearchQuery expand() {
        // For example, a name whose hashCode is 4096 is searched as "1000". Names with equal hash
        // codes match the same content, and a null name throws NullPointerException here.
        return new TermQuery(getFieldName(), Integer.toHexString(workflowName.hashCode()));
    }

}
