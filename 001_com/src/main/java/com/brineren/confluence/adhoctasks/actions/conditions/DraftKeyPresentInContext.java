package com.brineren.confluence.adhoctasks.actions.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;

/**
 * This condition will be true if the context contains 'draft' key.
 */
public class DraftKeyPresentInContext extends BaseConfluenceCondition {

    @Override
    protected boolean shouldDisplay(WebInterfaceContext context) {
        // Only the key's presence counts, so a 'draft' entry mapped to null still displays.
        return context.toMap().keySet().contains("draft");
    }
}
