// Stand-in for the host type com.atlassian.renderer.links.LinkRenderer: writes a link as HTML.
package com.atlassian.renderer.links;

import com.atlassian.renderer.RenderContext;

public interface LinkRenderer {
    String renderLink(Link link, RenderContext renderContext);
}
