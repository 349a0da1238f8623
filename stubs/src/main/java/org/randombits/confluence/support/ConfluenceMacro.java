// Stand-in for the vendor type org.randombits.confluence.support.ConfluenceMacro (RandomBits support
// library): a wiki macro whose call arrives as one MacroInfo.
package org.randombits.confluence.support;

import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

public abstract class ConfluenceMacro extends BaseMacro {

    @Override
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        PageContext pageContext = renderContext instanceof PageContext ? (PageContext) renderContext : new PageContext();
        return execute(new MacroInfo(parameters, body, pageContext));
    }

    protected abstract String execute(MacroInfo macroInfo) throws MacroException;
}
