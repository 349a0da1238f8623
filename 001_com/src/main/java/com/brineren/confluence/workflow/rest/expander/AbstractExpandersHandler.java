/*
 * Keeps expanders keyed by id, applies those named in a request to a response, then records in the
 * response the ids left unexpanded.
 */
package com.brineren.confluence.workflow.rest.expander;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractExpandersHandler<R extends ExpanderRequest,T extends ExpanderResponse> {

    private final static String EXPANDER_SEPARATOR = ",";

    private final Map<String, Expander> expanders;

    public AbstractExpandersHandler() {
        this.expanders = new HashMap<>();
    }



    public void addExpander(final Expander expander) {
        // A second expander with the same id replaces the first.
        this.expanders.put(expander.getId(), expander);
    }

    public void expand(final T response,
            final R request, final String... ids) {
        // Starts from all registered ids. Unknown requested ids are ignored, and a repeated id
        // runs its expander again. Example: with approvals, actions and tasks registered, ids
        // tasks and foo run only tasks and leave approvals,actions in HashSet order.
        final Set<String> remainingIds = new HashSet<>(expanders.keySet());
        for (String id : ids) {
            Expander expander = expanders.get(id);
            if (expander != null) {
                expander.expand(response,request);
                remainingIds.remove(id);
            }
        }
        response.setExpand(StringUtils.join(remainingIds, EXPANDER_SEPARATOR));
    }

    public String getIds() {
        return StringUtils.join(expanders.keySet(),EXPANDER_SEPARATOR);
    }
}
