// Stand-in for the host type com.atlassian.confluence.api.model.pagination.PageRequest: which page of results
// (start offset and size).
package com.atlassian.confluence.api.model.pagination;

public interface PageRequest {
    int getStart();

    int getLimit();
}
