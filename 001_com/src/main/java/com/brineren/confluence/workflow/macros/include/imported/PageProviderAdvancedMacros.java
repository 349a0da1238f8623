/*
 * Resolves a location string or link to the content it names, relative to a conversion context or
 * a render context.
 */
package com.brineren.confluence.workflow.macros.include.imported;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.service.NotAuthorizedException;
import com.atlassian.confluence.xhtml.api.Link;
import com.atlassian.renderer.RenderContext;

public interface PageProviderAdvancedMacros
{
    ContentEntityObject resolve(String location, ConversionContext conversionContext) throws NotAuthorizedException;

    ContentEntityObject resolve(Link link, ConversionContext context);

    /**
     * Used by resolvePage when no macro definition is present, with the page context as the render
     * context.
     */
    ContentEntityObject resolve(String location, RenderContext context) throws NotAuthorizedException;
}
