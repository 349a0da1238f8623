/*
 * Base for macros that take no body: it reports no body with NO_RENDER mode and routes the
 * framework's three-argument execute to an abstract two-argument one.
 */
package com.brineren.confluence.workflow.macros.templates;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

/**
 * Base class for macros without a body
 *
 */
public abstract class NoBodyBaseMacro extends BaseMacro
{

    @Override
    public RenderMode getBodyRenderMode()
    {
        return RenderMode.NO_RENDER;
    }

    @Override
    public boolean hasBody()
    {
        return false;
    }

    public abstract String execute(Map parameters, RenderContext renderContext) throws MacroException;

    @Override
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException
    {
        // Any body string passed in is dropped here, so subclasses only see parameters and
        // context.
        return execute(parameters, renderContext);
    }
}
