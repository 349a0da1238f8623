// Stand-in for the host type com.atlassian.renderer.util.RendererUtil: helpers of the wiki renderer.
package com.atlassian.renderer.util;

public class RendererUtil {
    /** The text without the basic wiki markup: bold, italics, strike-through, under-line, monospace and headings. */
    public static String stripBasicMarkup(String text) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("(?m)^h[1-6]\\.\\s*", "")
                .replaceAll("\\{\\{(.*?)}}", "$1")
                .replaceAll("(?<![\\w*])\\*(\\S(?:.*?\\S)?)\\*(?![\\w*])", "$1")
                .replaceAll("(?<![\\w_])_(\\S(?:.*?\\S)?)_(?![\\w_])", "$1")
                .replaceAll("(?<![\\w-])-(\\S(?:.*?\\S)?)-(?![\\w-])", "$1")
                .replaceAll("(?<![\\w+])\\+(\\S(?:.*?\\S)?)\\+(?![\\w+])", "$1");
    }
}
