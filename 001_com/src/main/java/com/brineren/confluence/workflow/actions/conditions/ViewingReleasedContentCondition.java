/*
 * Shows a web item only when the web interface context carries a "releasedMode" parameter; only
 * its presence is checked, never its value.
 */
package com.brineren.confluence.workflow.actions.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;

public class ViewingReleasedContentCondition extends BaseConfluenceCondition
{
    public static final String CONTEXT_KEY = "releasedMode";

    protected boolean shouldDisplay(WebInterfaceContext webInterfaceContext)
    {
        return webInterfaceContext.hasParameter(CONTEXT_KEY);
    }
}
