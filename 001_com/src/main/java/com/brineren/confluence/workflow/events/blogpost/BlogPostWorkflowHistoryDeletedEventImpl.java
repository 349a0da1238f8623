/*
 * Event signalling that a blog post's workflow history was cleared. It carries only the blog post
 * and no workflow, and getContent returns that same reference.
 */
package com.brineren.confluence.workflow.events.blogpost;

import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.workflow.events.AbstractPageWorkflowHistoryClearedEvent;

public class BlogPostWorkflowHistoryDeletedEventImpl implements AbstractPageWorkflowHistoryClearedEvent  {
    private final BlogPost blogPost;

    public BlogPostWorkflowHistoryDeletedEventImpl(BlogPost blogPost) {
        this.blogPost = blogPost;
    }

	@Override
	public BlogPost getContent() {
		return this.blogPost;
	}
}
