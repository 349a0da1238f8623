/*
 * Supplies the template context for the publishing settings fragment as three flags for the
 * current space. A configured destination key marks the space as a draft space and makes its
 * watermark setting readable. A configured source key marks it as a published space. Both keys
 * come from the configuration manager, using the space from the action's web interface context.
 */
package com.brineren.confluence.publishing;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishingSettingsVelocityProvider
        implements ContextProvider
{

    private static final Logger log = LoggerFactory.getLogger(PublishingSettingsVelocityProvider.class);

    private final InternalPublishingConfigurationManager publishingConfigurationManager;

    private final SpaceManager spaceManager;

    public PublishingSettingsVelocityProvider(
            InternalPublishingConfigurationManager publishingConfigurationManager, SpaceManager spaceManager)
    {
        this.publishingConfigurationManager = publishingConfigurationManager;
        this.spaceManager = spaceManager;
    }

    @Override
    public void init(Map<String, String> map)
            throws PluginParseException
    {
        // We don't need any initialization
    }

    @Override
    public Map<String, Object> getContextMap(Map<String, Object> objectMap)
    {
        ConfluenceActionSupport action = (ConfluenceActionSupport) objectMap.get("action");

        // With no action there is no space to look up, so null is returned instead of a map.
        if (action == null) return null;

        WebInterfaceContext webInterfaceContext = action.getWebInterfaceContext();
        Space space = webInterfaceContext.getSpace();

        // These defaults stand unless a destination key is found, so hasWatermark is read only for
        // draft spaces and is false everywhere else.
        boolean hasWatermark = false;
        boolean pageIsInDraftSpace = false;
        String destSpaceKey = publishingConfigurationManager.getPublicSpaceKey(space);
        // isNotBlank counts null, empty and whitespace-only keys as unset, which covers the empty
        // string returned for a space that isn't set up.
        boolean existDestSpace = StringUtils.isNotBlank(destSpaceKey);

        if (existDestSpace) {
            hasWatermark = publishingConfigurationManager.isDraftWatermark(space);
            pageIsInDraftSpace = true;
        }

        boolean pageIsInPublishedSpace = false;
        String sourceSpaceKey = publishingConfigurationManager.getSourceSpaceKey(space);
        // This check is independent of the destination check, so a space mapped in both directions
        // reports both pageIsInDraftSpace and pageIsInPublishedSpace as true.
        boolean existSourceSpace = StringUtils.isNotBlank(sourceSpaceKey);

        if (existSourceSpace) pageIsInPublishedSpace = true;

        Map<String, Object> fragmentContext = new HashMap<>();

        fragmentContext.put("hasWatermark", hasWatermark);
        fragmentContext.put("pageIsInPublishedSpace", pageIsInPublishedSpace);
        fragmentContext.put("pageIsInDraftSpace", pageIsInDraftSpace);

        return fragmentContext;
    }
}
