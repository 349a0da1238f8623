// Stand-in for the host type com.atlassian.templaterenderer.TemplateRenderer: renders class-path Velocity templates
// (implemented by DefaultTemplateRenderer).
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateRenderer {
    void render(String templateName, Writer writer) throws RenderingException, IOException;

    void render(String templateName, Map<String, Object> context, Writer writer) throws RenderingException, IOException;

}
