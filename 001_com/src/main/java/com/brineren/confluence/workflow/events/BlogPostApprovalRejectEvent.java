/*
 * Blog post approval event that also implements ApprovalRejectedEvent. It adds nothing, so
 * listeners read the rejection through getRejection, which returns the check's last rejection.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.workflow.event.approval.ApprovalRejectedEvent;

public class BlogPostApprovalRejectEvent extends BlogPostApprovalEvent implements ApprovalRejectedEvent
{
    public BlogPostApprovalRejectEvent( Object src, BlogPost blogPost, PageState pageState, ApprovalCheck approvalCheck, boolean partial )
    {
        super( src, blogPost, pageState, approvalCheck, partial );
    }
}
