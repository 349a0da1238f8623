/*
 * Renders an editor panel that passes the current space's publishing source space to the page.
 * getHtml takes the space from the action's web interface context, asks the publishing
 * configuration manager for its source space key, loads that space, and writes the key and encoded
 * name into two hidden inputs with fixed ids. Any missing link in that chain yields an empty
 * string.
 */
package com.brineren.confluence.publishing.rte;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.web.model.WebPanel;
import com.brineren.confluence.publishing.InternalPublishingConfigurationManager;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DestinationSpaceEditorPanel implements WebPanel {
    private final InternalPublishingConfigurationManager publishingConfigurationManager;
    private final SpaceManager spaceManager;

    public DestinationSpaceEditorPanel(final InternalPublishingConfigurationManager publishingConfigurationManager, final SpaceManager spaceManager) {
        this.publishingConfigurationManager = publishingConfigurationManager;
        this.spaceManager = spaceManager;
    }

    public String getHtml(final Map<String, Object> context) {
        // Expects the rendering action under the key action; if it is absent the cast yields null
        // and the next line throws.
        final ConfluenceActionSupport action = (ConfluenceActionSupport) context.get("action");
        final WebInterfaceContext webInterfaceContext = action.getWebInterfaceContext();
        if(webInterfaceContext.getSpace() != null) {
            final String sourceSpaceKey = publishingConfigurationManager.getSourceSpaceKey(webInterfaceContext.getSpace());
            // A null, empty or whitespace-only key ends here with an empty panel.
            if(StringUtils.isNotBlank(sourceSpaceKey)) {
                final Space space = spaceManager.getSpace(sourceSpaceKey);
                // The key may name a space that cannot be loaded; then the panel is empty too.
                if(space != null) {
                    // Space names are free text, so they are HTML-encoded before going into the
                    // value attribute.
                    final String spaceName = GeneralUtil.htmlEncode(space.getName());
                    return "<fieldset class=\"parameters hidden\">\n" +
                            "    <input type=\"hidden\" id=\"publishingSourceSpaceKey\" value=\"" + sourceSpaceKey + "\"/>\n" +
                            "    <input type=\"hidden\" id=\"publishingSourceSpaceName\" value=\"" + spaceName  + "\"/>\n" +
                            "</fieldset>";
                }
            }
        }
        // Each failed check falls through to here, so the editor gets no fieldset at all rather
        // than one with empty values.
        return "";
    }

    public void writeHtml(final Writer writer, final Map<String, Object> context) throws IOException {}
}
