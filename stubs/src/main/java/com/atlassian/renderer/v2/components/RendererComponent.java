// Stand-in for the host type com.atlassian.renderer.v2.components.RendererComponent: a step of the wiki renderer
// that rewrites the wiki text (e.g. embedded images) when the render mode allows it.
package com.atlassian.renderer.v2.components;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;

public interface RendererComponent {
    boolean shouldRender(RenderMode renderMode);

    String render(String wiki, RenderContext context);
}
