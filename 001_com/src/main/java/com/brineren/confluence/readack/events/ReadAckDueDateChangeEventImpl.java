/*
 * Signals that a read acknowledgement's due date changed on a page. Unlike most sibling events it
 * extends ConfluenceEvent rather than ContentEvent, yet still exposes the page through getContent.
 * It carries no date itself.
 */
package com.brineren.confluence.readack.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.workflow.event.readack.ReadAckDueDateChangedEvent;

public class ReadAckDueDateChangeEventImpl extends ConfluenceEvent implements ReadAckDueDateChangedEvent {
    private final AbstractPage page;

    public ReadAckDueDateChangeEventImpl(Object src, AbstractPage page) {
        super(src);
        this.page = page;
    }

    @Override
    public ContentEntityObject getContent() {
        return page;
    }
}
