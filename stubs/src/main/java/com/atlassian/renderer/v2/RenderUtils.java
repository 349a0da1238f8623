// Stand-in for the host type com.atlassian.renderer.v2.RenderUtils: HTML helpers of the wiki renderer.
package com.atlassian.renderer.v2;

import org.apache.commons.lang3.StringEscapeUtils;

public final class RenderUtils {
    private RenderUtils() { }

    /** An error box with a title and a message (the message is HTML). */
    public static String blockError(String title, String message) {
        return "<div class=\"error\"><span class=\"error\">" + StringEscapeUtils.escapeHtml4(title == null ? "" : title)
                + "</span> " + (message == null ? "" : message) + "</div>";
    }

    public static String error(String message) {
        return "<span class=\"error\">" + StringEscapeUtils.escapeHtml4(message == null ? "" : message) + "</span>";
    }
}
