/*
 * Page event that also serves as an AllApprovalsEvent: getAbstractPage returns the page given to
 * the constructor, read through the PageEvent accessor. Its subclasses add only marker types.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;

public class PageAllApprovalsEvent extends PageEvent implements AllApprovalsEvent
{

    public PageAllApprovalsEvent( final Object src, final Page page )
    {
        super( src, page );
    }

    @Override
    public AbstractPage getAbstractPage()
    {
        return getPage();
    }
}
