/*
 * Base event pairing a blog post with a workflow. It serves both as a workflow change event and as
 * a page workflow event whose getContent yields the blog post. The added and deleted subclasses
 * rely entirely on these two fields.
 */
package com.brineren.confluence.workflow.events.blogpost;

import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.workflow.events.AbstractPageWorkflowEvent;
import com.brineren.workflow.event.admin.WorkflowChangeEvent;
import com.brineren.workflow.model.Workflow;

public class BlogPostWorkflowEventImpl implements WorkflowChangeEvent, AbstractPageWorkflowEvent {
	protected final Workflow workflow;
	protected final BlogPost blogPost;

	public BlogPostWorkflowEventImpl(BlogPost blogPost, Workflow workflow) {
		this.workflow = workflow;
		this.blogPost = blogPost;
	}

	public Workflow getWorkflow() {
		return workflow;
	}

	public BlogPost getContent() {
		return blogPost;
	}
}
