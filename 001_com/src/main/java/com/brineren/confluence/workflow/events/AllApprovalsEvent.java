/*
 * Common contract for all-approval events, giving the page they apply to.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.pages.AbstractPage;

public interface AllApprovalsEvent 
{    
    AbstractPage getAbstractPage();
}
