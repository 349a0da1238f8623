/*
 * Carries the published page, its draft and the publishing user in final fields for concrete event
 * subclasses, and formats them into a one-line description.
 */
package com.brineren.confluence.publishing.event;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.user.User;
import com.brineren.confluence.publishing.api.event.PagePublishedEvent;

import java.io.Serializable;

/**
 * Serializing an instance fails unless the page and user objects it holds are serializable too.
 */
public abstract class PagePublishedEventImpl implements PagePublishedEvent, Serializable {

    private final AbstractPage publishedPage;
    private final AbstractPage draftPage;
    private final User publisher;

    /**
     * Nothing is checked, so any argument may be null.
     */
    protected PagePublishedEventImpl(AbstractPage publishedPage, AbstractPage draftPage, User publisher) {
        this.publishedPage = publishedPage;
        this.draftPage = draftPage;
        this.publisher = publisher;
    }

    @Override
    public AbstractPage getPublishedPage() {
        return publishedPage;
    }

    @Override
    public AbstractPage getDraftPage() {
        return draftPage;
    }

    @Override
    public User getPublisher() {
        return publisher;
    }

    @Override
    public String toString() {
        // Lists the subclass name, then the draft id, then the published id, then the publisher
        // name; each null part prints as --.
        return String.format("Event %s > %s -> %s (%s)", getClass().getSimpleName(),
                draftPage != null ? draftPage.getIdAsString() : "--",
                publishedPage != null ? publishedPage.getIdAsString() : "--",
                publisher != null ? publisher.getName() : "--");
    }

}
