/*
 * Event signalling that a page's workflow history was cleared. It holds only the page, with no
 * workflow attached.
 */
package com.brineren.confluence.workflow.events.page;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.workflow.events.AbstractPageWorkflowHistoryClearedEvent;

public class PageWorkflowHistoryDeletedEventImpl implements AbstractPageWorkflowHistoryClearedEvent  {
    private final Page page;

    public PageWorkflowHistoryDeletedEventImpl(Page page) {
        this.page = page;
    }

	@Override
	public AbstractPage getContent() {
		return this.page;
	}
}
