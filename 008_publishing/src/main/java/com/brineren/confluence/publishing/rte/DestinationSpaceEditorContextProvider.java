/*
 * Builds an HTML snippet of two hidden inputs holding the key and the HTML-encoded name of the
 * space that the publishing configuration names as the source of the current space. It stores the
 * snippet in the render context under "sourceSpaceParametersHtml". The lookup runs from the
 * current space through the configuration manager to a source key, then through the space manager
 * to that space. When any step yields nothing, the entry is set to an empty string, so it is
 * present on every path that returns.
 */
package com.brineren.confluence.publishing.rte;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;
import com.brineren.confluence.publishing.InternalPublishingConfigurationManager;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * CP that will create a string with the hidden fields holding the source space key and name (if we have one)
 */
public class DestinationSpaceEditorContextProvider implements ContextProvider {
    private final InternalPublishingConfigurationManager publishingConfigurationManager;
    private final SpaceManager spaceManager;

    public DestinationSpaceEditorContextProvider(InternalPublishingConfigurationManager publishingConfigurationManager, SpaceManager spaceManager) {
        this.publishingConfigurationManager = publishingConfigurationManager;
        this.spaceManager = spaceManager;
    }

    /**
     * Descriptor parameters are ignored; the provider needs no setup beyond its constructor.
     */
    @Override
    public void init(Map<String, String> params) throws PluginParseException {
    }

    @Override
    public Map<String, Object> getContextMap(Map<String, Object> context) {
        // Precondition: the context must hold a ConfluenceActionSupport under "action", or the
        // cast or the next call throws.
        ConfluenceActionSupport action = (ConfluenceActionSupport) context.get("action");
        final WebInterfaceContext webInterfaceContext = action.getWebInterfaceContext();
        if (Objects.nonNull(webInterfaceContext.getSpace())) {
            final String sourceSpaceKey = publishingConfigurationManager.getSourceSpaceKey(webInterfaceContext.getSpace());
            // A blank or null key means no source space is configured, so it falls through to the
            // empty entry.
            if (StringUtils.isNotBlank(sourceSpaceKey)) {
                StringBuilder html = new StringBuilder();
                Space space = spaceManager.getSpace(sourceSpaceKey);
                if (space != null) {
                    // The name is encoded so quotes or angle brackets in it cannot break out of
                    // the value attribute.
                    String spaceName = HtmlUtil.htmlEncode(space.getName());

                    html.append("<fieldset class=\"parameters hidden\">")
                            .append(" <input type=\"hidden\" id=\"publishingSourceSpaceKey\" value=\"").append(sourceSpaceKey).append("\"/>")
                            .append("<input type=\"hidden\" id=\"publishingSourceSpaceName\" value=\"").append(spaceName).append("\"/>")
                            .append(" </fieldset>");
                    context.put("sourceSpaceParametersHtml", html.toString());
                    return context;
                }
            }
        }
        // Reached when there is no current space, no source key, or no space for that key.
        context.put("sourceSpaceParametersHtml", "");

        return context;
    }
}
