/*
 * Blog post approval event that also implements ApprovalApprovedEvent. It passes every argument to
 * BlogPostApprovalEvent unchanged, so listeners read the approval through getApproval, which
 * returns the check's last approval.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.workflow.event.approval.ApprovalApprovedEvent;

public class BlogPostApprovalApproveEvent extends BlogPostApprovalEvent implements ApprovalApprovedEvent
{
    public BlogPostApprovalApproveEvent( final Object src, final BlogPost blogPost, final PageState pageState, final ApprovalCheck approvalCheck, final boolean partial )
    {
        super( src, blogPost, pageState, approvalCheck, partial );
    }

}
