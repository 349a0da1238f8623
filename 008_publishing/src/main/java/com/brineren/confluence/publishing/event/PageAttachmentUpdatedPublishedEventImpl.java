/*
 * Tags a page publish as a PageAttachmentUpdatedPublishedEvent. The constructor passes the
 * published page, the draft page and the publisher on to PagePublishedEventImpl as given.
 */
package com.brineren.confluence.publishing.event;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.user.User;
import com.brineren.confluence.publishing.api.event.PageAttachmentUpdatedPublishedEvent;

public class PageAttachmentUpdatedPublishedEventImpl extends PagePublishedEventImpl implements PageAttachmentUpdatedPublishedEvent {

    public PageAttachmentUpdatedPublishedEventImpl(AbstractPage publishedPage, AbstractPage draftPage, User publisher) {
        super(publishedPage, draftPage, publisher);
    }
}
