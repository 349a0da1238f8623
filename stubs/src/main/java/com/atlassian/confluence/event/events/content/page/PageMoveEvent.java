// Stand-in for the host type com.atlassian.confluence.event.events.content.page.PageMoveEvent: a page was moved in
// the tree or to another space.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;

import java.util.List;

public class PageMoveEvent extends PageEvent {
    /**
     * These move details are stored without getters here, unlike Confluence's PageMoveEvent, which
     * exposes them, for example through getOldSpace and getOldParentPage.
     */
    private final List<Page> movedPageList;
    private final Space oldSpace;
    private final Page oldParentPage;
    private final Integer oldPosition;
    private final Page newParentPage;
    private final boolean movedBecauseOfParent;

    public PageMoveEvent(Object source, Page page, List<Page> movedPageList, Space oldSpace, Page oldParentPage,
                         Integer oldPosition, Page newParentPage, boolean movedBecauseOfParent) {
        super(source, page);
        this.movedPageList = movedPageList;
        this.oldSpace = oldSpace;
        this.oldParentPage = oldParentPage;
        this.oldPosition = oldPosition;
        this.newParentPage = newParentPage;
        this.movedBecauseOfParent = movedBecauseOfParent;
    }

}
