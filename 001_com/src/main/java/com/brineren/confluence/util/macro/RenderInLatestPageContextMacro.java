/*
 * Renders the macro's raw body through the sub-renderer against the page context of the newest
 * version of the page being rendered, so content shown on an older version is rendered as it would
 * be on the latest. The sub-renderer must be set through its setter before execute runs. Any
 * render context that is not a page context is rejected with a MacroException.
 */
package com.brineren.confluence.util.macro;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

/**
 * Renders child content using the page context of the latest version of the current page
 */
public class RenderInLatestPageContextMacro extends BaseMacro {

    SubRenderer subRenderer;

    public String execute(Map params, String body, RenderContext renderContext) throws MacroException {
        if (renderContext instanceof PageContext) {
            PageContext pageContext = (PageContext) renderContext;
            ContentEntityObject contentEntity = pageContext.getEntity();

            // if current page is not the latest version find the page context for it
            if (!contentEntity.isLatestVersion()) {
                // The latest version is cast to ContentEntityObject so that its own page context
                // can replace the one passed in.
                pageContext = ((ContentEntityObject) contentEntity.getLatestVersion()).toPageContext();
            }
            return subRenderer.render(body, pageContext);
        } else {
            throw new MacroException("This macro only works on a page context");
        }
    }

    @Override
    public RenderMode getBodyRenderMode() {
        // Leaving the body unrendered hands execute the raw markup, so it is rendered once, in the
        // chosen context.
        return RenderMode.NO_RENDER;
    }

    @Override
    public boolean hasBody() {
        return true;
    }

    public void setSubRenderer(SubRenderer subRenderer) {
        this.subRenderer = subRenderer;
    }
}
