/*
 * Search query that carries one string value for the "hasreadack" key; HasReadAckQueryMapper turns
 * it into a Lucene term query, using getKey as the field and getValue as the term.
 */
package com.brineren.confluence.readack.reports.lucene;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Collections;
import java.util.List;

public class HasReadAckQuery implements SearchQuery {
    /**
     * Also used as the Lucene field name by the mapper, so changing it changes which field is
     * searched.
     */
    private static final String KEY = "hasreadack";
    
    private String booleanValue;

    public HasReadAckQuery(String booleanValue) {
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

    @SuppressWarnings("RedundantIfStatement")
	@Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HasReadAckQuery that = (HasReadAckQuery) o;

        // Null-safe, so two queries with null values are equal, consistent with hashCode returning
        // 0 for null.
        if (booleanValue != null ? !booleanValue.equals(that.booleanValue) : that.booleanValue != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return booleanValue != null ? booleanValue.hashCode() : 0;
    }
}
