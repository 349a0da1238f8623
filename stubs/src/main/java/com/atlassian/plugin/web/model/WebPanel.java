// Stand-in for the host type com.atlassian.plugin.web.model.WebPanel: a panel that writes HTML for a context.
package com.atlassian.plugin.web.model;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface WebPanel {
    String getHtml(Map<String, Object> context);

    default void writeHtml(Writer writer, Map<String, Object> context) throws IOException { writer.write(getHtml(context)); }
}
