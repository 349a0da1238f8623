/*
 * Web-interface condition that shows its item only for a space the publishing manager calls
 * publishable and for which checkSpacePublishingOrCopyPermissions, called with null and false,
 * returns without an exception.
 */
package com.brineren.confluence.publishing.action.condition;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.brineren.confluence.publishing.InternalPublishingManager;
import com.brineren.confluence.publishing.PublishingUserException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CanPublishSpaceCondition extends BaseConfluenceCondition{

    private static final Logger log = LoggerFactory.getLogger(CanPublishSpaceCondition.class);

    private final InternalPublishingManager publishingManager;

    public CanPublishSpaceCondition(InternalPublishingManager publishingManager) {
        this.publishingManager = publishingManager;
    }

    protected boolean shouldDisplay(WebInterfaceContext context) {
        try {
            // A space that is not publishable is hidden before the permission check runs.
            if (!publishingManager.isSpacePublishable(context.getSpace()))
                return false;
            publishingManager.checkSpacePublishingOrCopyPermissions(context.getSpace(), null, false);
            return true;
        } catch (PublishingUserException e) {
            // A PublishingUserException means the check refused the space, so the item is hidden
            // without logging; other exceptions are logged below.
            return false;
        } catch (Exception e) {
            log.error("",e);
            return false;
        }
    }
}
