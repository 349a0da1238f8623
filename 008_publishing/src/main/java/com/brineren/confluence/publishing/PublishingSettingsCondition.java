/*
 * Web-item condition that shows its fragment only when the request's action has a space in its web
 * interface context. A missing action or a null space hides the fragment.
 */
package com.brineren.confluence.publishing;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

public class PublishingSettingsCondition implements Condition
{
    @Override
    public void init(Map<String, String> map) throws PluginParseException
    {
        // We don't need any initialization
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> objectMap)
    {
        ConfluenceActionSupport action = (ConfluenceActionSupport) objectMap.get("action");

        // The map lookup gives null when no action is present, and the fragment is then hidden
        // before getWebInterfaceContext is reached.
        if (action==null) return false;

        WebInterfaceContext webInterfaceContext = action.getWebInterfaceContext();
        Space space = webInterfaceContext.getSpace();

        if (space!=null) return true;

        return false;
    }
}
