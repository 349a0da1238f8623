/*
 * Base for workflow element macros that share one list of WorkflowElement objects per render
 * context and check rendered wiki text for errors through AbstractActionMacro.
 */
package com.brineren.confluence.workflow.macros;

import com.atlassian.renderer.RenderContext;
import com.brineren.confluence.workflow.macros.actions.AbstractActionMacro;
import com.brineren.confluence.workflow.model.WorkflowElement;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWorkflowElementMacro extends AbstractConditionalMacro
{

    public List<WorkflowElement> getElementsList(RenderContext renderContext)
    {
        // The list is created and stored under workflow on first use, so later calls with the same
        // render context return that same list.
        List triggers = (List) renderContext.getParam("workflow");
        if ( triggers == null )
        {
            triggers = new ArrayList();
            renderContext.addParam("workflow", triggers);
        }
        return triggers;
    }

    protected boolean hasError(String wiki)
    {
        return AbstractActionMacro.hasError(wiki);
    }

}
