// Stand-in for the host type com.atlassian.confluence.event.events.content.page.PageEvent: an event about a page.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.Page;

public abstract class PageEvent extends ContentEvent {
    private final Page page;

    protected PageEvent(Object source, Page page, boolean suppressNotifications) {
        super(source, suppressNotifications);
        this.page = page;
    }

    protected PageEvent(Object source, Page page) { this(source, page, false); }

    public Page getPage() { return page; }

    @Override
    public ContentEntityObject getContent() { return page; }
}
