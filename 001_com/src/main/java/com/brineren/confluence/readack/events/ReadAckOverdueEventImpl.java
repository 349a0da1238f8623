/*
 * Content event marking a page's read acknowledgement as overdue. The page is its only payload,
 * returned from getContent to satisfy ReadAckOverdueEvent.
 */
package com.brineren.confluence.readack.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.workflow.event.readack.ReadAckOverdueEvent;

public class ReadAckOverdueEventImpl extends ContentEvent implements ReadAckOverdueEvent {
    private final AbstractPage page;

    public ReadAckOverdueEventImpl(Object src, AbstractPage page) {
        super(src);
        this.page = page;
    }

    @Override
    public ContentEntityObject getContent() {
        return page;
    }
}
