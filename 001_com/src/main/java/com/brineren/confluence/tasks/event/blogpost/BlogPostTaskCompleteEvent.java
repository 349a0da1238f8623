package com.brineren.confluence.tasks.event.blogpost;

import com.brineren.confluence.tasks.event.TaskCompleteEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.timers.TimerUtils;

/**
 * Raised when one task of the current blog post state is completed. The completion carries its own
 * date, which is used for the log text.
 */
public class BlogPostTaskCompleteEvent extends BlogPostEvent implements TaskCompleteEvent {

	private PageState state;
	private PageTask task;
	private TaskCompletion completion;
	
	public BlogPostTaskCompleteEvent(Object src, BlogPost blogPost, PageState state, PageTask task, TaskCompletion completion) {
		super(src, blogPost);
		this.state = state;
		this.task = task;
		this.completion = completion;
	}

	@Override
	public AbstractPage getAbstractPage() {
		return getBlogPost();
	}

	@Override
	public PageTask getTask() {
		return task;
	}

	@Override
	public PageState getState() {
		return state;
	}

	@Override
	public TaskCompletion getCompletion() {
		return completion;
	}
	
	@Override
	public String toString() {
		// Returns an empty string when the content, task or completion is null. Otherwise it
		// prints the completion date, the content, "got task <name>" and the completion.
		if(getContent() != null && task != null && completion != null) {
			StringBuffer sb = new StringBuffer(TimerUtils.logDate(completion.getDate())).append(" ").append(getContent()).append(" ");
			sb.append("got task ").append(task.getName()).append(" ").append(completion.toString());
			
			return sb.toString();
		} else {	
			return "";
		}
	}
}
