package com.brineren.confluence.workflowreports.search;

import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.query.TermQuery;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Pages whose "assignee" field (indexed with the state, approval or task assignees) holds the user name.
 */
public class AssigneeQuery implements SearchQuery {
    private static final String KEY = "assignee";
    private final String userName;

    public AssigneeQuery(String userName) {
        this.userName = userName;
    }

    public String getFieldName() {
        return KEY;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public List getParameters() {
        return Collections.singletonList(userName);
    }

    @Override
    public SearchQuery expand() {
        return new TermQuery(KEY, userName);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && getClass() == o.getClass() && Objects.equals(userName, ((AssigneeQuery) o).userName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(userName);
    }
}
