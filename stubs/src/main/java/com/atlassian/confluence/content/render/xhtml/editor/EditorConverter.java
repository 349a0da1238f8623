// Stand-in for the host type com.atlassian.confluence.content.render.xhtml.editor.EditorConverter: turns the
// editor's HTML into storage format (here: well-formed XHTML).
package com.atlassian.confluence.content.render.xhtml.editor;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.HtmlToXmlConverter;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import standin.HostService;

@HostService({"editorConverter"})
public class EditorConverter {
    private final HtmlToXmlConverter htmlToXmlConverter;

    public EditorConverter(HtmlToXmlConverter htmlToXmlConverter) {
        this.htmlToXmlConverter = htmlToXmlConverter;
    }

    // Ignores the context; the host also turns editor macro placeholders into storage macros.
    public String convert(String editorHtml, ConversionContext conversionContext) throws XhtmlException {
        return htmlToXmlConverter.convert(editorHtml);
    }
}
