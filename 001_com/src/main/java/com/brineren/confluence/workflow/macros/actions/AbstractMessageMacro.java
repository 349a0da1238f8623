/*
 * Renders the body text of message-type action macros. References in the body are replaced through
 * the ValueStore kept in the render context, and the body is sanitized unless the calling macro is
 * add-comment. The result is then converted from wiki markup to XHTML under a render mode that is
 * pushed for the duration of the call, and rendered output that reports an error becomes a
 * WorkflowException. A plain-text path that replaces references and delegates to the sub-renderer
 * is also available.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.brineren.confluence.util.RenderUtils;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;

import java.util.List;

public abstract class AbstractMessageMacro extends AbstractActionMacro {

    /**
     * Macro names whose bodies are never sanitized; the name is compared with the "macro"
     * parameter of the render context.
     */
    private static final List<String> SANITIZE_SKIP_MACROS = List.of(AddCommentMacro.MACRO_NAME);

    @ComponentImport private WikiStyleRenderer wikiStyleRenderer;
    @ComponentImport private SubRenderer subRenderer;

    @Override
    public boolean hasBody()
    {
        return true;
    }


    public AbstractMessageMacro() {
        super();
    }

    /**
     * The render context must carry a ValueStore under "valueStore"; without one the cast yields
     * null and the call throws a NullPointerException.
     */
    public String replaceReferences(RenderContext renderContext, String body) {
        ValueStore valueStore = (ValueStore) renderContext.getParam("valueStore");
        return valueStore.replaceReferences(body);
    }

    public String renderMessageBody(RenderContext renderContext, RenderMode renderMode, String body) throws WorkflowException {
        return renderMessageBody(renderContext, renderMode, body, false);
    }

    public String renderMessageBody(RenderContext renderContext, RenderMode renderMode, String body, boolean ignoreErrors) throws WorkflowException {
        RenderContext myContext = renderContext;

        // The pushed mode is popped in the finally block, so the caller's render mode is restored
        // even when reference replacement, conversion or the error check throws.
        myContext.pushRenderMode(renderMode);
        try {
            body = replaceReferences(myContext, body);

            // The body is sanitized unless the calling macro is in the skip list
            String macro = (String) myContext.getParam("macro");
            // Sanitizing needs a non-null "macro" parameter: a context with no macro flag keeps
            // the body unsanitized, exactly like add-comment.
            if ((macro != null) && ! SANITIZE_SKIP_MACROS.contains(macro)){
                body = RenderUtils.sanitizeBlock(body);
            }
            // Convert the wiki message with the wiki style renderer
            String wikiMessage = wikiStyleRenderer.convertWikiToXHtml(myContext, body);
            // With ignoreErrors set to true, output containing a rendering error is returned as it
            // is instead of being thrown.
            if (!ignoreErrors && hasError(wikiMessage)) {
                throw new WorkflowException(wikiMessage);
            }
            return wikiMessage;

        } finally {
            myContext.popRenderMode();

        }
    }

    /**
     * Unlike renderMessageBody, this path pushes no render mode and does no sanitizing; only
     * references are replaced before text rendering.
     */
    public String renderMessageBodyAsText(RenderContext renderContext, String body) throws WorkflowException {
        RenderContext myContext = renderContext;
        body = replaceReferences(myContext, body);
        return subRenderer.renderAsText(body, myContext);
    }

    public void setWikiStyleRenderer(WikiStyleRenderer wikiStyleRenderer) {
        this.wikiStyleRenderer = wikiStyleRenderer;
    }

    @Override
    public void setSubRenderer(SubRenderer subRenderer) {
        this.subRenderer = subRenderer;
    }
}
