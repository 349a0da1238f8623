package com.brineren.confluence.workflowreports.search;

import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.query.TermQuery;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Pages whose "approver" field (indexed with the approvers who approved or rejected) holds the user name.
 */
public class ApproverQuery implements SearchQuery {
    private static final String KEY = "approver";
    private final String userName;

    public ApproverQuery(String userName) {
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
        return o != null && getClass() == o.getClass() && Objects.equals(userName, ((ApproverQuery) o).userName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(userName);
    }
}
