/*
 * Content event raised for a read acknowledgement on a page. It carries only the page, returned
 * from getContent for the ReadAcknowledgedEvent interface.
 */
package com.brineren.confluence.readack.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.workflow.event.readack.ReadAcknowledgedEvent;

public class ReadAcknowledgedEventImpl extends ContentEvent implements ReadAcknowledgedEvent {
    private final AbstractPage page;

    public ReadAcknowledgedEventImpl(Object src, AbstractPage page) {
        super(src);
        this.page = page;
    }

    @Override
    public ContentEntityObject getContent() {
        return page;
    }
}
