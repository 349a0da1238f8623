/*
 * Blog post event that also serves as an AllApprovalsEvent: getAbstractPage returns the blog post
 * given to the constructor, read through the BlogPostEvent accessor. Its approve and reject
 * subclasses differ only by marker type.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;

public class BlogPostAllApprovalsEvent extends BlogPostEvent implements AllApprovalsEvent {

    public BlogPostAllApprovalsEvent( final Object source, final BlogPost blogPost )
    {
        super( source, blogPost );
    }

    @Override
    public AbstractPage getAbstractPage()
    {
        return getBlogPost();
    }

}
