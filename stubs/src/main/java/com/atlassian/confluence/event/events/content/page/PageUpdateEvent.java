// Stand-in for the host type com.atlassian.confluence.event.events.content.page.PageUpdateEvent: a page was edited;
// the original page is the former version.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageUpdateTrigger;

public class PageUpdateEvent extends PageEvent {
    private final AbstractPage originalPage;
    /**
     * The trigger is kept, but this stub has no getUpdateTrigger, which Confluence's
     * PageUpdateEvent offers.
     */
    private final PageUpdateTrigger updateTrigger;

    public PageUpdateEvent(Object source, Page page, AbstractPage originalPage, boolean suppressNotifications, PageUpdateTrigger updateTrigger) {
        super(source, page, suppressNotifications);
        this.originalPage = originalPage;
        this.updateTrigger = updateTrigger;
    }

    public PageUpdateEvent(Object source, Page page, AbstractPage originalPage, boolean suppressNotifications) {
        this(source, page, originalPage, suppressNotifications, PageUpdateTrigger.UNKNOWN);
    }

    public AbstractPage getOriginalPage() { return originalPage; }
    public boolean isMinorEdit() { return isSuppressNotifications(); }
}
