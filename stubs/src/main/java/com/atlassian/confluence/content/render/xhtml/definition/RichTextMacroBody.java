// Stand-in for the host type com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody: a storage-format macro body.
package com.atlassian.confluence.content.render.xhtml.definition;

public class RichTextMacroBody implements MacroBody {
    private final String storage;

    public RichTextMacroBody(String storage) { this.storage = storage; }

    @Override public String getBodyStorage() { return storage; }
    @Override public String getBodyText() { return storage; }
}
