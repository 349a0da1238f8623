/*
 * Renders the current value of one workflow page parameter, wrapped in a span whose class is
 * "watch-" followed by PageWorkflowParameter.makeKey of the key. The inner Parameters class reads
 * the key and the page, the page-properties context may supply an iteration count, and the
 * parameter manager produces the value.
 */
package com.brineren.confluence.workflow.macros;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.metadata.atlassian.PagePropertiesRenderingContext;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.macros.templates.MacroParameters;
import com.brineren.confluence.workflow.macros.templates.NoBodyBaseMacro;
import com.brineren.confluence.workflow.model.PageWorkflowParameter;

import java.util.Map;

public class WorkflowMetadataMacro extends NoBodyBaseMacro {
    private InternalWorkflowParameterManager workflowParameterManager;

    @Override
    public String execute(Map parameters, RenderContext renderContext) throws MacroException {
        Parameters params = new Parameters(parameters, renderContext);

        // The count stays 0 unless rendering happens inside a PagePropertiesRenderingContext,
        // which supplies the count for this key.
        int loopIterations = 0;
        if (renderContext instanceof PagePropertiesRenderingContext) {
            loopIterations = ((PagePropertiesRenderingContext)renderContext).getNumberOfIterations(params.key);
        }

        String value = workflowParameterManager.getRenderedParameter(params.getAbstractPage(), params.key, renderContext, loopIterations);

        // The value is inserted into the markup as returned by the manager, with no further
        // escaping here.
        return "<span class=\"watch-"+PageWorkflowParameter.makeKey(params.key)+"\">"+value+"</span>";
    }

    // Accessors

    public void setWorkflowParameterManager(InternalWorkflowParameterManager workflowParameterManager) {
        this.workflowParameterManager = workflowParameterManager;
    }

    private class Parameters extends MacroParameters {
        /**
         * The names tried for the key are "key", "name" and positional "0". As a field
         * initializer, this runs after the super constructor has received the parameters.
         */
        String key    = get( new String[] { "key", "name", "0"}, true);

        private Parameters(Map parameters, RenderContext renderContext) throws MacroException {
            super(parameters, renderContext);
        }
    }
}
