// Stand-in for the host type com.atlassian.renderer.v2.macro.BaseMacro: base of wiki macros with the usual defaults.
package com.atlassian.renderer.v2.macro;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.TokenType;

import java.util.Map;

public abstract class BaseMacro implements Macro {

    @Override
    public boolean isInline() { return false; }

    @Override
    public TokenType getTokenType(Map parameters, String body, RenderContext context) { return isInline() ? TokenType.INLINE : TokenType.BLOCK; }

    @Override
    public boolean suppressSurroundingTagDuringWysiwygRendering() { return false; }

    @Override
    public boolean suppressMacroRenderingDuringWysiwyg() { return true; }

    public WysiwygBodyType getWysiwygBodyType() { return WysiwygBodyType.WIKI_MARKUP; }
}
