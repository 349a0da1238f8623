/*
 * Acts as a Confluence v2 search query that matches content by the value of the hasreadack index
 * field. It keeps the wanted value as a string, and expand turns it into a plain term query on
 * that field. Equality and hashing use that value alone.
 */
package com.brineren.confluence.readack.reports.search;

import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.query.TermQuery;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class HasReadAckQuery implements SearchQuery
{

    private static final String KEY = "hasreadack";

    /**
     * Stored as a string and passed through to the term query without being parsed as a boolean.
     */
    private final String booleanValue;

    public HasReadAckQuery(final String booleanValue)
    {
        this.booleanValue = booleanValue;
    }

    public String getKey()
    {
        return KEY;
    }

    public List getParameters()
    {
        return Collections.singletonList(booleanValue);
    }

    public String getValue()
    {
        return booleanValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing the classes exactly means a subclass instance never equals this query.
        if (o == null || getClass() != o.getClass()) return false;
        HasReadAckQuery that = (HasReadAckQuery) o;
        return Objects.equals(booleanValue, that.booleanValue);
    }

    @Override
    public int hashCode() {
        // A null value hashes to 0, which matches equals treating two null values as equal.
        return booleanValue != null ? booleanValue.hashCode() : 0;
    }

    @Override
    public SearchQuery expand() {
        // Expansion produces an exact term match, so the stored value must match the indexed text
        // exactly.
        return new TermQuery(KEY, this.getValue());
    }
}
