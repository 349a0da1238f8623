/*
 * Content event reporting a completed read acknowledgement for a page, along with the
 * acknowledgement timestamp and a PageState. getContent exposes the page as the event's content,
 * and getState returns the state.
 */
package com.brineren.confluence.readack.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.model.PageState;
import com.brineren.workflow.event.readack.ReadAckCompletedEvent;

public class ReadAckCompletedEventImpl extends ContentEvent implements ReadAckCompletedEvent {
    private final AbstractPage page;
    private final PageState state;
    /**
     * Boxed Long stored exactly as passed in, so it may be null if the publisher supplies none.
     */
    private final Long ackTimestamp;

    public ReadAckCompletedEventImpl(Object src, AbstractPage page, Long ackTimestamp, PageState state) {
        super(src);
        this.page = page;
        this.ackTimestamp = ackTimestamp;
        this.state = state;
    }

    @Override
    public ContentEntityObject getContent() {
        return page;
    }

    @Override
    public Long getAckTimestamp() {
        return ackTimestamp;
    }

    public PageState getState() {
        return state;
    }
}
