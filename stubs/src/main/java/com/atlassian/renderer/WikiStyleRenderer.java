// Stand-in for the host type com.atlassian.renderer.WikiStyleRenderer: wiki markup to XHTML (implemented by standin.MarkupRenderer).
package com.atlassian.renderer;

public interface WikiStyleRenderer {
    String convertWikiToXHtml(RenderContext context, String wiki);
}
