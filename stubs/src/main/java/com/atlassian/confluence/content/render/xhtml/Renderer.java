// Stand-in for the host type com.atlassian.confluence.content.render.xhtml.Renderer: renders storage format to view
// HTML (implemented by standin.MarkupRenderer, bean "viewRenderer").
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;

public interface Renderer {
    String render(ContentEntityObject content);

    String render(ContentEntityObject content, ConversionContext conversionContext);

    String render(String storage, ConversionContext conversionContext);
}
