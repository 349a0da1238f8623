/*
 * List of page workflow parameters that adds lookup by generated key and tracks whether any
 * non-default value has been added.
 */
package com.brineren.confluence.workflow.model;

import java.util.ArrayList;

public class PageWorkflowParameters extends ArrayList<PageWorkflowParameter> {

    private boolean initialized;

    public PageWorkflowParameter get (String parameterId)
    {
        // Linear scan that returns the first parameter whose key matches, or null when none does.
        for(PageWorkflowParameter parameter : this)
            if (parameter.getId().equals(parameterId))
                return parameter;
        return null;
    }

    public boolean isInitialized ()
    {
        return initialized;
    }

    @Override
    public boolean add (PageWorkflowParameter pageWorkflowParameter) {
        // Once true the flag stays true; only this single-element add updates it.
        initialized = initialized || !pageWorkflowParameter.isDefault();
        return super.add (pageWorkflowParameter);
    }
}
