/*
 * Marks a workflow removed from a blog post. It adds no state and hands both arguments unchanged
 * to BlogPostWorkflowEventImpl.
 */
package com.brineren.confluence.workflow.events.blogpost;

import com.atlassian.confluence.pages.BlogPost;
import com.brineren.workflow.model.Workflow;

public class BlogPostWorkflowDeletedEventImpl extends BlogPostWorkflowEventImpl {
	public BlogPostWorkflowDeletedEventImpl(BlogPost blogPost, Workflow workflow) {
		super(blogPost, workflow);
	}
}
