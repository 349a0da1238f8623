// Stand-in for the host type com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition: a
// Condition that decides on the WebInterfaceContext of the Map context.
package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

public abstract class BaseConfluenceCondition implements Condition {

    @Override
    public void init(Map<String, String> params) throws PluginParseException { }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) { return shouldDisplay(DefaultWebInterfaceContext.createFrom(context)); }

    protected abstract boolean shouldDisplay(WebInterfaceContext context);
}
