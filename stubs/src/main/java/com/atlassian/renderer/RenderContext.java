// Stand-in for the host type com.atlassian.renderer.RenderContext: parameters, render mode stack and output type
// of one rendering.
package com.atlassian.renderer;

import com.atlassian.renderer.v2.RenderMode;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class RenderContext {
    public static final String DISPLAY = "display";
    public static final String PREVIEW = "preview";
    public static final String PDF = "pdf";
    public static final String EMAIL = "email";

    private final Map<Object, Object> params = new HashMap<>();
    private final Deque<RenderMode> renderModes = new ArrayDeque<>();
    private String outputType = DISPLAY;
    private String siteRoot = "";
    private String baseUrl = "";

    /** Keeps already rendered HTML in the output as it is (no placeholder is needed here). */
    public String addRenderedContent(Object content) { return content == null ? "" : content.toString(); }

    public Object getParam(Object key) { return params.get(key); }
    public void addParam(Object key, Object value) { params.put(key, value); }
    public Map<Object, Object> getParams() { return params; }

    public String getOutputType() { return outputType; }
    public void setOutputType(String outputType) { this.outputType = outputType; }

    public RenderMode getRenderMode() { return renderModes.isEmpty() ? RenderMode.ALL : renderModes.peek(); }
    public void pushRenderMode(RenderMode renderMode) { renderModes.push(renderMode); }
    public RenderMode popRenderMode() { return renderModes.isEmpty() ? null : renderModes.pop(); }

    public String getSiteRoot() { return siteRoot; }
    public void setSiteRoot(String siteRoot) { this.siteRoot = siteRoot; }
    public String getBaseUrl() { return baseUrl; }
    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
}
