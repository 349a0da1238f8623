// Stand-in for the host type com.atlassian.renderer.v2.macro.Macro: a wiki (renderer v2) macro.
package com.atlassian.renderer.v2.macro;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.TokenType;
import com.atlassian.renderer.v2.RenderMode;

import java.util.Map;

public interface Macro {
    String execute(Map parameters, String body, RenderContext renderContext) throws MacroException;

    boolean hasBody();

    RenderMode getBodyRenderMode();

    boolean isInline();

    TokenType getTokenType(Map parameters, String body, RenderContext context);

    boolean suppressSurroundingTagDuringWysiwygRendering();

    boolean suppressMacroRenderingDuringWysiwyg();
}
