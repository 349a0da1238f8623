/*
 * Tags a page publish as a PageRestrictionsUpdatedPublishedEvent. All state comes from
 * PagePublishedEventImpl, to which the constructor passes the published page, the draft page and
 * the publisher.
 */
package com.brineren.confluence.publishing.event;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.user.User;
import com.brineren.confluence.publishing.api.event.PageRestrictionsUpdatedPublishedEvent;

public class PageRestrictionsUpdatedPublishedEventImpl extends PagePublishedEventImpl implements PageRestrictionsUpdatedPublishedEvent {

    public PageRestrictionsUpdatedPublishedEventImpl(AbstractPage publishedPage, AbstractPage draftPage, User publisher) {
        super(publishedPage, draftPage, publisher);
    }
}
