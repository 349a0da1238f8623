package com.brineren.confluence.readack.events;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;

/**
 * Event fired when a page has been marked as read
 */
public class ReadAcknowledgedEvent extends ConfluenceEvent {

    private AbstractPage page;

    /**
     * Carries only the page, with no user or timestamp, unlike the completed event.
     */
    public ReadAcknowledgedEvent(Object src, AbstractPage page) {
        super(src);
        this.page = page;
    }

    public AbstractPage getPage() {
        return page;
    }
}
