/*
 * Search query on one index field: expand turns it into a term query of the key and the user name,
 * and the subclasses only fix the key.
 */
package com.brineren.confluence.workflowreports.search;

import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.query.TermQuery;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Pages whose index field (the query's key) holds the user name.
 */
public abstract class UserFieldQuery implements SearchQuery {
    private final String key;
    private final String userName;

    protected UserFieldQuery(String key, String userName) {
        this.key = key;
        this.userName = userName;
    }

    public String getFieldName() {
        return key;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public List getParameters() {
        return Collections.singletonList(userName);
    }

    @Override
    public SearchQuery expand() {
        return new TermQuery(key, userName);
    }

    @Override
    public boolean equals(Object o) {
        // Compares the class and the user name only, so ApproverQuery("a") equals
        // ApproverQuery("a") but not AssigneeQuery("a"), whose class differs.
        return o != null && getClass() == o.getClass() && Objects.equals(userName, ((UserFieldQuery) o).userName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(userName);
    }
}
