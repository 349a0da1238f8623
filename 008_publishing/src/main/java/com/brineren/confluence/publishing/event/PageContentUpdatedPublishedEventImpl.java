/*
 * Tags a page publish as a PageContentUpdatedPublishedEvent. The constructor passes the published
 * page, the draft page and the publisher on to PagePublishedEventImpl as given.
 */
package com.brineren.confluence.publishing.event;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.user.User;
import com.brineren.confluence.publishing.api.event.PageContentUpdatedPublishedEvent;

public class PageContentUpdatedPublishedEventImpl extends PagePublishedEventImpl implements PageContentUpdatedPublishedEvent {

    public PageContentUpdatedPublishedEventImpl(AbstractPage publishedPage, AbstractPage draftPage, User publisher) {
        super(publishedPage, draftPage, publisher);
    }
}
