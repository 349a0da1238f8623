/*
 * Adds a comment to the current page whose text is the rendered macro body, but only in execute
 * mode. The render context is flagged as add-comment so that the shared body rendering skips
 * sanitizing. Rendering and saving errors are logged, not thrown, and the macro itself renders
 * nothing.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

public class AddCommentMacro extends AbstractMessageMacro {
    public static final String MACRO_NAME = "add-comment";

    /**
     * A fixed render mode that is passed to renderMessageBody for every comment.
     */
    private static final RenderMode RENDER_MODE = RenderMode.allow(1052L);

    @ComponentImport private CommentManager commentManager;

    @Override
    protected String getName() {
        return MACRO_NAME;
    }

    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        AbstractPage page = (AbstractPage) ((PageContext) renderContext).getEntity();

        // We'll flag the Render-Context to notify that we are dealing with an add comment macro
        renderContext.addParam("macro", MACRO_NAME);

        // In preview nothing is rendered or saved, so mistakes in the body only show up when the
        // workflow runs.
        if (inExecuteMode(renderContext)) {
            try {
                String wikiMessage = renderMessageBody(renderContext, RENDER_MODE, body);
                // The comment has no parent comment, and its content is the converted XHTML from
                // renderMessageBody.
                commentManager.addCommentToObject(page, null, wikiMessage);
            } catch (Exception e) {
                logMessage(renderContext, e);
            }
        }
        return "";
    }

    public void setCommentManager(CommentManager commentManager) {
        this.commentManager = commentManager;
    }
}
