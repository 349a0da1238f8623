// Stand-in for the host type com.atlassian.confluence.content.render.xhtml.definition.PlainTextMacroBody: a plain-text macro body.
package com.atlassian.confluence.content.render.xhtml.definition;

public class PlainTextMacroBody implements MacroBody {
    private final String text;

    public PlainTextMacroBody(String text) { this.text = text; }

    @Override public String getBodyStorage() { return text; }
    @Override public String getBodyText() { return text; }
}
