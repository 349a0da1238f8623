// Stand-in for the host type com.atlassian.confluence.rest.api.model.RestPageRequest: a page request of a REST call
// (the URI it came from, start and limit).
package com.atlassian.confluence.rest.api.model;

import com.atlassian.confluence.api.model.pagination.SimplePageRequest;

import javax.ws.rs.core.UriBuilder;

public class RestPageRequest extends SimplePageRequest {
    private final UriBuilder uriBuilder;

    public RestPageRequest(UriBuilder uriBuilder, int start, int limit) {
        super(start, limit);
        this.uriBuilder = uriBuilder;
    }

}
