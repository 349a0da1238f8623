// Stand-in for the host type com.atlassian.confluence.event.events.content.page.PageRemoveEvent: a page was trashed.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageRemoveEvent extends PageEvent {
    public PageRemoveEvent(Object source, Page page) { super(source, page); }
}
