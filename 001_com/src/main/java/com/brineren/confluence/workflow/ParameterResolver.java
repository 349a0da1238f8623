/*
 * Resolves a named parameter against the page that contains it, returning the raw value, rendered
 * text for a render context, or a list of Confluence users.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.renderer.RenderContext;

import java.util.List;

public interface ParameterResolver
{
    public String getParameterValue( AbstractPage containingPage,String parameterName);

    /*
     * Rendered parameter value.
     */
    public String getRenderedParameter( AbstractPage containingPage,String parameterName, RenderContext renderContext);

    public String getRenderedParameter( AbstractPage containingPage,String parameterName, RenderContext renderContext,int loopIterations);

    public List<ConfluenceUser> getValueAsUsers( AbstractPage containingPage,String parameterName);
}
