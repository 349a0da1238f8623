/*
 * Looks up page templates by name within a space and turns template content or raw wiki markup
 * into XHTML. getTemplate resolves the space from the reference's own key first and falls back to
 * a caller-supplied default key, then asks the template manager by page name. renderTemplate hands
 * rendering to a shared utility, while render uses the injected wiki renderer directly; the three
 * injected collaborators are the only state.
 */
package com.brineren.confluence.workflow.helpers;

import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.brineren.confluence.util.RenderUtils;
import com.brineren.confluence.utils.PageReference;

import org.apache.log4j.Logger;

/**
 * Helper class to render the template's content
 */
public class DefaultTemplateRenderer implements TemplateRenderer {

    private static final Logger log = Logger.getLogger(DefaultTemplateRenderer.class);

    private final WikiStyleRenderer wikiStyleRenderer;
    private final PageTemplateManager pageTemplateManager;
    private final SpaceManager spaceManager;

    public DefaultTemplateRenderer(WikiStyleRenderer wikiStyleRenderer, PageTemplateManager pageTemplateManager,
            SpaceManager spaceManager) {
        this.wikiStyleRenderer = wikiStyleRenderer;
        this.pageTemplateManager = pageTemplateManager;
        this.spaceManager = spaceManager;
    }

    public String renderTemplate(PageTemplate pageTemplate, RenderContext renderContext) {

        return RenderUtils.renderContent(pageTemplate, renderContext);
    }

    /**
     * If the reference's key is set but names no space, the default key is still tried; if both
     * fail, the lookup is made with a null space.
     */
    public PageTemplate getTemplate(PageReference pageReference, String defaultSpaceKey) {
        Space space = null;
        if (pageReference.getSpaceKey() != null) {
            space = spaceManager.getSpace(pageReference.getSpaceKey());
        }
        if (space == null && defaultSpaceKey != null) {
            space = spaceManager.getSpace(defaultSpaceKey);
        }
        return pageTemplateManager.getPageTemplate(pageReference.getPageName(), space);
    }

    /**
     * Converts a wiki markup body to XHTML with the given context; unlike renderTemplate it does
     * not go through RenderUtils.
     */
    public String render(String body, RenderContext renderContext) {
        return wikiStyleRenderer.convertWikiToXHtml(renderContext, body);
    }

}
