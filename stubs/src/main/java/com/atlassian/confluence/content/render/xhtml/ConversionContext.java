// Stand-in for the host type com.atlassian.confluence.content.render.xhtml.ConversionContext: the context of a
// storage-format conversion (its PageContext and properties).
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;

public interface ConversionContext {
    PageContext getPageContext();

    ContentEntityObject getEntity();

    String getSpaceKey();

    String getOutputType();

    Object getProperty(String name);

    Object getProperty(String name, Object defaultValue);

    /** A property as text (null when absent). */
    default String getPropertyAsString(String name) {
        Object value = getProperty(name);
        return value == null ? null : value.toString();
    }

    ConversionContext setProperty(String name, Object value);

    Object removeProperty(String name);

    boolean hasProperty(String name);

}
