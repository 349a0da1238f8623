// Stand-in for the host type com.atlassian.confluence.content.render.xhtml.DefaultConversionContext: a
// ConversionContext over a render context.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;

import java.util.HashMap;
import java.util.Map;

public class DefaultConversionContext implements ConversionContext {
    private final RenderContext renderContext;
    private final Map<String, Object> properties = new HashMap<>();

    public DefaultConversionContext(RenderContext renderContext) { this.renderContext = renderContext == null ? new PageContext() : renderContext; }

    @Override
    public PageContext getPageContext() { return renderContext instanceof PageContext ? (PageContext) renderContext : null; }

    @Override
    public ContentEntityObject getEntity() { return getPageContext() == null ? null : getPageContext().getEntity(); }

    @Override
    public String getSpaceKey() { return getPageContext() == null ? null : getPageContext().getSpaceKey(); }

    @Override
    public String getOutputType() { return renderContext.getOutputType(); }

    @Override
    public Object getProperty(String name) { return properties.get(name); }

    @Override
    public Object getProperty(String name, Object defaultValue) { return properties.getOrDefault(name, defaultValue); }

    @Override
    public ConversionContext setProperty(String name, Object value) {
        properties.put(name, value);
        return this;
    }

    @Override
    public Object removeProperty(String name) { return properties.remove(name); }

    @Override
    public boolean hasProperty(String name) { return properties.containsKey(name); }

    private com.atlassian.confluence.pages.ContentTree contentTree;

    public void setContentTree(com.atlassian.confluence.pages.ContentTree contentTree) { this.contentTree = contentTree; }

}
