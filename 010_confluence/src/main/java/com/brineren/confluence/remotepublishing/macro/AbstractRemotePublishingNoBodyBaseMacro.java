package com.brineren.confluence.remotepublishing.macro;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.macro.NoBodyBaseMacro;

import java.util.Map;

/**
 * Base of the remote publishing macros: wiki macros without body whose work is in doExecute.
 */
public abstract class AbstractRemotePublishingNoBodyBaseMacro extends NoBodyBaseMacro {

    @Override
    public String execute(Map parameters, RenderContext renderContext) throws MacroException {
        return doExecute(parameters, renderContext);
    }

    protected abstract String doExecute(Map parameters, RenderContext renderContext) throws MacroException;
}
