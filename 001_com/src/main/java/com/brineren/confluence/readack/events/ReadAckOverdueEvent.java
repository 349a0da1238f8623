package com.brineren.confluence.readack.events;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;

/**
 * Event fired when the reading of a page is overdue
 */
public class ReadAckOverdueEvent extends ConfluenceEvent {

    private AbstractPage page;

    /**
     * Carries only the page; listeners must look up any other read-ack details from it.
     */
    public ReadAckOverdueEvent(Object src, AbstractPage page) {
        super(src);
        this.page = page;
    }

    public AbstractPage getPage() {
        return page;
    }
}
