/*
 * Page all-approvals event tagged with AllRejectEvent; it adds no state or behaviour.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.pages.Page;

public class PageAllRejectEvent extends PageAllApprovalsEvent implements AllRejectEvent
{
    public PageAllRejectEvent(Object src, Page page)
    {
        super(src, page);
    }
}
