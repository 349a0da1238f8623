/*
 * Appends the macro body, wrapped in a WorkflowComment, to the workflow element list of the render
 * context and renders an empty string. The macro parameters are ignored.
 */
package com.brineren.confluence.workflow.macros;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.workflow.model.WorkflowComment;
import com.brineren.confluence.workflow.model.WorkflowElement;

import java.util.List;
import java.util.Map;

public class CommentMacro extends AbstractWorkflowElementMacro {

    @Override
    public String execute(Map params, String body, RenderContext renderContext) throws MacroException {
        // The body is stored exactly as received, without trimming or any null check.
        WorkflowComment comment = new WorkflowComment(body);
        List<WorkflowElement> elements = getElementsList(renderContext);
        elements.add(comment);
        return "";
    }

    @Override
    public boolean allowsAnonymousUser() {
        return false;
    }
}
