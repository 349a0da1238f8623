package com.brineren.confluence.workflow.helpers;

import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.renderer.RenderContext;
import com.brineren.confluence.utils.PageReference;

/**
 * Helper class to render the template's content
 */
public interface TemplateRenderer {
    /**
     * Render the page template
     * 
     * @param pageTemplate  a page template
     * @param renderContext the render context
     * @return the HTML content
     */
    public String renderTemplate(PageTemplate pageTemplate, RenderContext renderContext);

    /**
     * Finds the template named by the reference, in the reference's space or else in the space of
     * defaultSpaceKey.
     */
    public PageTemplate getTemplate(PageReference pageReference, String defaultSpaceKey);
}
