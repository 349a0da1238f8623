// Stand-in for the host type com.atlassian.renderer.v2.SubRenderer: renders wiki markup within a render context
// (implemented by standin.MarkupRenderer).
package com.atlassian.renderer.v2;

import com.atlassian.renderer.RenderContext;

public interface SubRenderer {
    String render(String wiki, RenderContext renderContext);

    String render(String wiki, RenderContext renderContext, RenderMode renderMode);

    String renderAsText(String wiki, RenderContext renderContext);
}
