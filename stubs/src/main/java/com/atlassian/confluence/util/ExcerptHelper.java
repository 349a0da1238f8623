// Stand-in for the host type com.atlassian.confluence.util.ExcerptHelper: the body of the excerpt macro of a page
// (storage <ac:structured-macro ac:name="excerpt"> or wiki {excerpt}...{excerpt}), or "" when it has none.
package com.atlassian.confluence.util;

import com.atlassian.confluence.core.ContentEntityObject;
import standin.HostService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@HostService({"excerptHelper"})
public class ExcerptHelper {
    private static final Pattern STORAGE = Pattern.compile(
            "<ac:structured-macro[^>]*ac:name=\"excerpt\"[^>]*>.*?<ac:rich-text-body>(.*?)</ac:rich-text-body>", Pattern.DOTALL);
    private static final Pattern WIKI = Pattern.compile("\\{excerpt(?::[^}]*)?\\}(.*?)\\{excerpt\\}", Pattern.DOTALL);

    public String getExcerpt(ContentEntityObject content) {
        String body = content == null ? null : content.getBodyAsString();
        if (body == null) return "";
        for (Pattern p : new Pattern[] {STORAGE, WIKI}) {
            Matcher m = p.matcher(body);
            if (m.find()) return m.group(1).trim();
        }
        return "";
    }
}
