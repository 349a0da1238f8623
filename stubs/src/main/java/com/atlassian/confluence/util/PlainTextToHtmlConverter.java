// Stand-in for the host type com.atlassian.confluence.util.PlainTextToHtmlConverter: plain text as HTML (escaped,
// line breaks kept).
package com.atlassian.confluence.util;

import org.apache.commons.text.StringEscapeUtils;

public final class PlainTextToHtmlConverter {
    private PlainTextToHtmlConverter() { }

    public static String toHtml(String text) {
        return text == null ? "" : StringEscapeUtils.escapeHtml4(text).replace("\r\n", "\n").replace("\n", "<br>\n");
    }
}
