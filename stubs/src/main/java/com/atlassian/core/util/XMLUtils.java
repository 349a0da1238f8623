// Stand-in for the host type com.atlassian.core.util.XMLUtils: escapes text for XML (no text for null, as the
// writers that put every field in an element expect).
package com.atlassian.core.util;

import org.apache.commons.lang3.StringEscapeUtils;

public final class XMLUtils {
    private XMLUtils() { }

    public static String escape(String text) { return text == null ? "" : StringEscapeUtils.escapeXml10(text); }
}
