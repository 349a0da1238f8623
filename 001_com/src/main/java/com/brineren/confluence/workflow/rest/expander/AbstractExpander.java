/*
 * Base for expanders that store their constant id, which the handler uses as the registry key.
 */
package com.brineren.confluence.workflow.rest.expander;

public abstract class AbstractExpander<R extends ExpanderRequest,T extends ExpanderResponse> implements Expander<R,T> {

    private final String id;

    public AbstractExpander(final String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return this.id;
    }

}
