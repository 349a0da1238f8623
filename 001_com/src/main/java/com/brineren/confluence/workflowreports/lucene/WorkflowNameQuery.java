/*
 * Describes a search by workflow name; WorkflowNameQueryMapper hashes the name into a term on the
 * field named "workflownamehash".
 */
package com.brineren.confluence.workflowreports.lucene;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Collections;
import java.util.List;

public class WorkflowNameQuery implements SearchQuery {
    private String workflowName;

    public WorkflowNameQuery(String workflowName) {
        this.workflowName = workflowName;
    }

    public String getKey() {
        // Returns the same string as getFieldName; the mapper builds its term from getKey, so the
        // two must stay equal.
        return "workflownamehash";
    }

    public List getParameters() {
        // Carries the raw name, not its hash; only the mapper converts it to hexadecimal.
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

        // Equal when both names are equal or both null; equals and hashCode tolerate a null name,
        // but the mapper does not.
        return workflowName != null ? workflowName.equals(that.workflowName) : that.workflowName == null;

    }

    @Override
    public int hashCode() {
        // A null name hashes to 0 and any other name to its String.hashCode, consistent with
        // equals.
        return workflowName != null ? workflowName.hashCode() : 0;
    }
}
