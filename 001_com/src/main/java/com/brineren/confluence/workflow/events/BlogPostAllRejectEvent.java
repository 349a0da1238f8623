/*
 * Blog post all-approvals event tagged with AllRejectEvent; it adds no state or behaviour.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.pages.BlogPost;

public class BlogPostAllRejectEvent extends BlogPostAllApprovalsEvent implements AllRejectEvent
{
    public BlogPostAllRejectEvent( final Object source, final BlogPost blogPost )
    {
        super( source, blogPost );
    }
}
