/*
 * An AllRejectEvent that carries only its source object; getAbstractPage always throws
 * IllegalStateException, so listeners cannot get a page from it.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;

public class AbstractPageAllRejectEvent extends ConfluenceEvent implements AllRejectEvent {

    public AbstractPageAllRejectEvent( final Object source )
    {
        super( source );
    }

    @Override
    public AbstractPage getAbstractPage()
    {
        throw new IllegalStateException();
    }
}
