/*
 * Tags a page publish as a PagePropertiesUpdatedPublishedEvent. The constructor passes the
 * published page, the draft page and the publisher on to PagePublishedEventImpl as given.
 */
package com.brineren.confluence.publishing.event;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.user.User;
import com.brineren.confluence.publishing.api.event.PagePropertiesUpdatedPublishedEvent;

public class PagePropertiesUpdatedPublishedEventImpl extends PagePublishedEventImpl implements PagePropertiesUpdatedPublishedEvent {

    public PagePropertiesUpdatedPublishedEventImpl(AbstractPage publishedPage, AbstractPage draftPage, User publisher) {
        super(publishedPage, draftPage, publisher);
    }
}
