/*
 * Tags a page publish as a PageRestoredPublishedEvent. The constructor hands the published page,
 * its draft page and the publisher unchanged to PagePublishedEventImpl.
 */
package com.brineren.confluence.publishing.event;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.user.User;
import com.brineren.confluence.publishing.api.event.PageRestoredPublishedEvent;

public class PageRestoredPublishedEventImpl extends PagePublishedEventImpl implements PageRestoredPublishedEvent {

    public PageRestoredPublishedEventImpl(AbstractPage publishedPage, AbstractPage draftPage, User publisher) {
        super(publishedPage, draftPage, publisher);
    }
}
