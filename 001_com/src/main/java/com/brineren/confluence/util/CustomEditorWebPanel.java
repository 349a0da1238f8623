/*
 * Web panel whose getHtml renders the ad hoc workflows Velocity template with the context map it
 * receives and returns the markup as a string.
 */
package com.brineren.confluence.util;

import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.web.model.WebPanel;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public class CustomEditorWebPanel implements WebPanel
{
    public CustomEditorWebPanel()
    {

    }

    public String getHtml(Map<String, Object> context) {
        return VelocityUtils.getRenderedTemplate("/templates/adhocworkflows/vm/adhocworkflows.vm", context);
    }

    public void writeHtml(Writer writer, Map<String, Object> stringObjectMap) throws IOException {

    }
}
