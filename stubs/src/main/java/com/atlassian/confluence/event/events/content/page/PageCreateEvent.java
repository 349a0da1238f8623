// Stand-in for the host type com.atlassian.confluence.event.events.content.page.PageCreateEvent: a page was created.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageCreateEvent extends PageEvent {
    public PageCreateEvent(Object source, Page page) { super(source, page); }

    public PageCreateEvent(Object source, Page page, boolean suppressNotifications) { super(source, page, suppressNotifications); }
}
