package com.brineren.confluence.workflow.rest.expander;

public interface Expander<R extends ExpanderRequest,T extends ExpanderResponse> {

    /**
     * Returns the id of this expander.
     */
    String getId();

    /**
     * Fills this expander's part of the response from the request.
     */
    void expand(T response,
                R request);
}
