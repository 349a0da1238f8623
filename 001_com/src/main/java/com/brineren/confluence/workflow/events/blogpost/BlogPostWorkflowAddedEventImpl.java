/*
 * Marks a workflow added to a blog post. It passes both arguments straight to
 * BlogPostWorkflowEventImpl, which holds all state and getters.
 */
package com.brineren.confluence.workflow.events.blogpost;

import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.workflow.Workflow;

public class BlogPostWorkflowAddedEventImpl extends BlogPostWorkflowEventImpl {
	public BlogPostWorkflowAddedEventImpl(BlogPost blogPost, Workflow workflow) {
		super(blogPost, workflow);
	}
}
