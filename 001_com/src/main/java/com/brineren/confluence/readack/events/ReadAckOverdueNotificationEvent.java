/*
 * Plain ConfluenceEvent carrying a page for overdue notices. It implements no event interface and
 * exposes the page through getPage rather than getContent.
 */
package com.brineren.confluence.readack.events;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;

public class ReadAckOverdueNotificationEvent extends ConfluenceEvent {
    private final AbstractPage page;

    public ReadAckOverdueNotificationEvent(Object src, AbstractPage page) {
        super(src);
        this.page = page;
    }

    public AbstractPage getPage(){
        return page;
    }
}
