/*
 * Base blog post approval event: it holds the approval check, the page state and a partial flag
 * alongside the blog post kept by BlogPostEvent. getApproval, getRejection and getApprovalName all
 * delegate to the approval check when called, so they need that check to be non-null. The approve,
 * reject and assigned subclasses build on this state.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.workflow.model.Approval;
import com.brineren.workflow.model.Rejection;

public class BlogPostApprovalEvent extends BlogPostEvent implements InternalApprovalEvent
{

    private ApprovalCheck approvalCheck;
    private boolean       partial;
    private PageState     state;

    public BlogPostApprovalEvent( Object src, BlogPost blogPost, PageState pageState, ApprovalCheck approvalCheck, boolean partial )
    {
        super( src, blogPost );
        this.approvalCheck = approvalCheck;
        this.partial = partial;
        this.state = pageState;

    }

    @Override
    public boolean isPartial()
    {
        return partial;
    }

    @Override
    public ApprovalCheck getApprovalCheck()
    {
        return approvalCheck;
    }
    
    public Approval getApproval()
    {
        return approvalCheck.getLastApproval();
    }

    public Rejection getRejection()
    {
        return approvalCheck.getLastRejection();
    }
    
    @Override
    public PageState getState()
    {
        return state;
    }
    
    @Override
    public String getApprovalName() {
        return approvalCheck.getName();
    }

    /**
     * Builds a log line from the last approver's date (when there is a last approver), then the
     * content, then the check's last activity, with " (partial)" appended for partial events. It
     * returns an empty string when either the check or the content is null, so that case never
     * reaches the approver lookup.
     */
    public String toString()
    {
        if( approvalCheck == null || getContent() == null )
            return "";

        StringBuffer sb = new StringBuffer();

        if( approvalCheck != null && approvalCheck.getLastApprover() != null )
            sb.append( TimerUtils.logDate( approvalCheck.getLastApprover().getDate() ) );
        sb.append(" ").append(getContent());
        sb.append(" ").append(approvalCheck.lastActivityToString());
        if( partial )
            sb.append( " (partial)" );
        return sb.toString();
    }

    @Override
    public AbstractPage getAbstractPage()
    {
        return getBlogPost();
    }
}
