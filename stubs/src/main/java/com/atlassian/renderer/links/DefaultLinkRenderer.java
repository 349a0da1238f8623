// Stand-in for the host's link renderer (bean "linkRenderer"): an anchor with the link's URL, title and body;
// relative URLs are prefixed with the render context's site root.
package com.atlassian.renderer.links;

import com.atlassian.renderer.RenderContext;
import org.apache.commons.lang3.StringEscapeUtils;

@standin.HostService({"linkRenderer"})
public class DefaultLinkRenderer implements LinkRenderer {
    @Override
    public String renderLink(Link link, RenderContext renderContext) {
        String url = link.getUrl() == null ? "" : link.getUrl();
        if (link.isRelativeUrl() && renderContext != null && renderContext.getSiteRoot() != null && url.startsWith("/")) {
            url = renderContext.getSiteRoot() + url;
        }
        StringBuilder sb = new StringBuilder("<a href=\"").append(StringEscapeUtils.escapeHtml4(url)).append('"');
        if (link.getTitle() != null) sb.append(" title=\"").append(StringEscapeUtils.escapeHtml4(link.getTitle())).append('"');
        String body = link.getLinkBody() != null ? link.getLinkBody() : url;
        return sb.append('>').append(StringEscapeUtils.escapeHtml4(body)).append("</a>").toString();
    }
}
