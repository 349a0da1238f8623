/*
 * Describes a search for documents by a workflow flag held as a string, for HasWorkflowQueryMapper
 * to turn into a Lucene term.
 */
package com.brineren.confluence.workflowreports.lucene;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Collections;
import java.util.List;

public class HasWorkflowQuery implements SearchQuery {

    /**
     * Serves both as the search key and, through the mapper, as the Lucene field name the term is
     * built on.
     */
    private static final String KEY = "awphasworkflow";

    /**
     * Kept as a string and used verbatim as the term value, so its spelling must match what the
     * index holds.
     */
    private String booleanValue;

    public HasWorkflowQuery(String booleanValue) {
        this.booleanValue = booleanValue;
    }

    public String getKey() {
        return KEY;
    }

    public List getParameters() {
        return Collections.singletonList(booleanValue);
    }

    public String getValue() {
        return booleanValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HasWorkflowQuery that = (HasWorkflowQuery) o;

        // Two queries are equal only when their values are equal or both null; the key is
        // constant, so it plays no part.
        return booleanValue != null ? booleanValue.equals(that.booleanValue) : that.booleanValue == null;

    }

    @Override
    public int hashCode() {
        // Consistent with equals: a null value hashes to 0, otherwise to the string's own
        // hashCode.
        return booleanValue != null ? booleanValue.hashCode() : 0;
    }
}
