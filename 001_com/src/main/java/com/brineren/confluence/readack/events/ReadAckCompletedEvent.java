/*
 * Carries a completed read acknowledgement as a Confluence event: the constructor stores the page
 * and the acknowledgement time, and the getters return them unchanged.
 */
package com.brineren.confluence.readack.events;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;

/**
 * Event fired when the read acknowledgement of a page has been completed
 */
public class ReadAckCompletedEvent extends ConfluenceEvent {

    private AbstractPage page;
    /**
     * A boxed Long, so a null timestamp is stored and returned as null.
     */
    private Long ackTimestamp;

    public ReadAckCompletedEvent(Object src, AbstractPage page, Long ackTimestamp) {
        super(src);
        this.page = page;
        this.ackTimestamp = ackTimestamp;
    }

    public AbstractPage getPage() {
        return page;
    }

    public Long getAckTimestamp() {
        return ackTimestamp;
    }
}
