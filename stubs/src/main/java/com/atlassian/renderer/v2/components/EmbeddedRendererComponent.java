// Stand-in for the host type com.atlassian.renderer.v2.components.EmbeddedRendererComponent: the wiki renderer's step
// for embedded images ("!file.png!"); each embed is handed to appendSubstitution (group 2 is the text between the "!").
package com.atlassian.renderer.v2.components;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmbeddedRendererComponent implements RendererComponent {
    protected static final Pattern EMBED = Pattern.compile("(^|[^\\w!])!([^\\s!][^!\\n]*?)!");

    public boolean shouldRender(RenderMode renderMode) { return renderMode.renderImages(); }

    public String render(String wiki, RenderContext context) {
        Matcher matcher = EMBED.matcher(wiki);
        StringBuffer result = new StringBuffer();
        int last = 0;
        while (matcher.find()) {
            result.append(wiki, last, matcher.start(2) - 1);
            appendSubstitution(result, context, matcher);
            last = matcher.end();
        }
        result.append(wiki.substring(last));
        return result.toString();
    }

    /** Writes an embed as an image of the attachment of that name. */
    public void appendSubstitution(StringBuffer result, RenderContext context, Matcher matcher) {
        String file = matcher.group(2);
        int bar = file.indexOf('|');
        result.append("<img src=\"").append(bar < 0 ? file : file.substring(0, bar)).append("\"/>");
    }
}
