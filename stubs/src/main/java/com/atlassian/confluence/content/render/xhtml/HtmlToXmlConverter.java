// Stand-in for the host type com.atlassian.confluence.content.render.xhtml.HtmlToXmlConverter: turns HTML into
// well-formed XHTML: void elements are closed and named entities that XML lacks become numeric.
package com.atlassian.confluence.content.render.xhtml;

import standin.HostService;

@HostService({"htmlToXmlConverter"})
public class HtmlToXmlConverter {
    public String convert(String html) {
        if (html == null) {
            return "";
        }
        return html.replaceAll("(?i)<(br|hr|img|input|meta|link|col|area|base|wbr)(\\b[^>]*?)\\s*/?>", "<$1$2 />")
                .replace("&nbsp;", "&#160;");
    }
}
