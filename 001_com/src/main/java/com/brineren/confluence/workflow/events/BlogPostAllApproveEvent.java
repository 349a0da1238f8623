/*
 * Blog post all-approvals event tagged with AllApproveEvent; it adds no state or behaviour.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.pages.BlogPost;

public class BlogPostAllApproveEvent extends BlogPostAllApprovalsEvent implements AllApproveEvent {

    public BlogPostAllApproveEvent( final Object source, final BlogPost blogPost )
    {
        super( source, blogPost );
    }
}
