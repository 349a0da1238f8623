// Stand-in for the host type com.atlassian.confluence.servlet.simpledisplay.ConvertedPath: an action path whose
// ${name} placeholders are filled with the URL-encoded parameters.
package com.atlassian.confluence.servlet.simpledisplay;

import org.apache.velocity.VelocityContext;

import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConvertedPath {
    private final String path;
    private final VelocityEngineResolver resolver;
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public ConvertedPath(String path, VelocityEngineResolver resolver) {
        this.path = path;
        this.resolver = resolver;
    }

    public void addParameter(String name, String value) { parameters.put(name, value); }

    public Map<String, String> getParameters() { return parameters; }

    /** The path with its placeholders filled in. */
    public String getPath() {
        VelocityContext context = new VelocityContext();
        parameters.forEach((k, v) -> context.put(k, URLEncoder.encode(v, StandardCharsets.UTF_8)));
        StringWriter out = new StringWriter();
        resolver.getVelocityEngine().evaluate(context, out, "convertedPath", path);
        return out.toString();
    }
}
