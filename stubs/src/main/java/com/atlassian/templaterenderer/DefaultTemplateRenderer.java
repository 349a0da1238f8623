// Stand-in implementation of the host type com.atlassian.templaterenderer.TemplateRenderer over the host's Velocity 1.7 engine.
package com.atlassian.templaterenderer;

import standin.HostService;
import standin.Velocity;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

@HostService({"templateRenderer"})
public class DefaultTemplateRenderer implements TemplateRenderer {

    @Override
    public void render(String templateName, Writer writer) throws IOException { render(templateName, new HashMap<>(), writer); }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        Map<String, Object> all = Velocity.defaultContext();
        all.putAll(context);
        try {
            Velocity.render(templateName, all, writer);
        } catch (IOException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RenderingException(e);
        }
    }

}
