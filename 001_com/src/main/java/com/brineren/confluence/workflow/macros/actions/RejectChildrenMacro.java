/*
 * Queues a rejection of a page's child pages through the approval manager instead of rejecting the
 * page itself, and only accepts regular pages.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.workflow.WorkflowException;

public class RejectChildrenMacro extends RejectPageMacro {
    @Override
    protected void approve(String approvalName, String comment, AbstractPage page, boolean approved) throws WorkflowException {
        if (!(page instanceof Page)) {
            throw new WorkflowException("{reject-children} can only be used on Pages");
        }
        // The approved flag is not used here; queueRejectChildren takes no flag and no child
        // state.
        approvalManager.queueRejectChildren(page, approvalName, comment);
    }

    @Override
    protected String getName() {
        return "reject-children";
    }
}
