/*
 * Web-interface condition that shows its item only when the publishing manager accepts the context
 * space for copying: checkSpacePublishingOrCopyPermissions is called with null and true, and
 * returning without an exception means display.
 */
package com.brineren.confluence.publishing.action.condition;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.brineren.confluence.publishing.InternalPublishingManager;
import com.brineren.confluence.publishing.PublishingUserException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CanCopySpaceCondition extends BaseConfluenceCondition {

    private static final Logger log = LoggerFactory.getLogger(CanCopySpaceCondition.class);

    private final InternalPublishingManager publishingManager;

    public CanCopySpaceCondition(InternalPublishingManager publishingManager) {
        this.publishingManager = publishingManager;
    }

    protected boolean shouldDisplay(WebInterfaceContext context) {
        try {
            publishingManager.checkSpacePublishingOrCopyPermissions(context.getSpace(), null, true);
            return true;
        } catch (PublishingUserException e) {
            return false;
        } catch (Exception e) {
            // Any other failure is logged and also hides the item, while a PublishingUserException
            // hides it silently.
            log.error("",e);
            return false;
        }
    }
}
