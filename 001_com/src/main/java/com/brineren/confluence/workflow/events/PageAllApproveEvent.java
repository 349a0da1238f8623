/*
 * Page all-approvals event tagged with AllApproveEvent; it adds no state or behaviour.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.pages.Page;

public class PageAllApproveEvent extends PageAllApprovalsEvent implements AllApproveEvent
{
    public PageAllApproveEvent( final Object src, final Page page )
    {
        super( src, page );
    }
}
