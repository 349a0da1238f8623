/*
 * Base for macros that take no body: it declares no body and no body rendering. The three-argument
 * execute is forwarded to a two-argument execute that subclasses implement.
 */
package com.brineren.confluence.macro;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

public abstract class NoBodyBaseMacro extends BaseMacro
{

    public RenderMode getBodyRenderMode()
    {
        return RenderMode.NO_RENDER;
    }


    public boolean hasBody()
    {
        return false;
    }

    abstract public String execute( final Map parameters, final RenderContext renderContext ) throws MacroException;

    /**
     * Any body text passed in is discarded.
     */
    public String execute( final Map parameters, final String body, final RenderContext renderContext ) throws MacroException
    {
        return this.execute( parameters, renderContext );
    }
}
