/*
 * Tags a page publish as a PageAddedPublishedEvent. The constructor hands the published page, its
 * draft page and the publisher unchanged to PagePublishedEventImpl.
 */
package com.brineren.confluence.publishing.event;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.user.User;
import com.brineren.confluence.publishing.api.event.PageAddedPublishedEvent;

public class PageAddedPublishedEventImpl extends PagePublishedEventImpl implements PageAddedPublishedEvent {

    public PageAddedPublishedEventImpl(AbstractPage publishedPage, AbstractPage draftPage, User publisher) {
        super(publishedPage, draftPage, publisher);
    }
}
