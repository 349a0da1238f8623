package com.brineren.confluence.workflowreports.search;

import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.query.TermQuery;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Pages whose "approvalAssignee" field (indexed with the required approvers who have not approved yet) holds the user name.
 */
public class ApprovalAssigneeQuery implements SearchQuery {
    private static final String KEY = "approvalAssignee";
    private final String userName;

    public ApprovalAssigneeQuery(String userName) {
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
        return o != null && getClass() == o.getClass() && Objects.equals(userName, ((ApprovalAssigneeQuery) o).userName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(userName);
    }
}
