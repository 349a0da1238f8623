// Stand-in for the host type com.atlassian.confluence.util.HtmlUtil: HTML and URL encoding.
package com.atlassian.confluence.util;

import org.apache.commons.lang3.StringEscapeUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class HtmlUtil {
    public static String htmlEncode(String s) { return s == null ? "" : StringEscapeUtils.escapeHtml4(s); }

    public static String urlEncode(String s) { return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8); }

    public static String urlDecode(String s) { return s == null ? "" : URLDecoder.decode(s, StandardCharsets.UTF_8); }
}
