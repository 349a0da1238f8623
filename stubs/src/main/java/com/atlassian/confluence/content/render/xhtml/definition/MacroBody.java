// Stand-in for the host type com.atlassian.confluence.content.render.xhtml.definition.MacroBody: the body of a macro in storage format.
package com.atlassian.confluence.content.render.xhtml.definition;

public interface MacroBody {
    /** The body as it is stored (storage XHTML for a rich-text body, the text for a plain-text body). */
    String getBodyStorage();

    /** The body's text. */
    String getBodyText();

    /** The body's text (what getBodyText answers). */
    default String getBody() { return getBodyText(); }
}
