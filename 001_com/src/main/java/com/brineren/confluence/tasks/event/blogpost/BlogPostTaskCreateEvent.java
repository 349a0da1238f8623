package com.brineren.confluence.tasks.event.blogpost;

import com.brineren.confluence.tasks.event.TaskCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.timers.TimerUtils;

/**
 * Raised when a task is added to a blog post state.
 */
public class BlogPostTaskCreateEvent extends BlogPostEvent implements TaskCreateEvent {

	private PageState state;
	private PageTask task;
	
	public BlogPostTaskCreateEvent(Object src, BlogPost blogPost, PageState state, PageTask task) {
		super(src, blogPost);
		this.state = state;
		this.task = task;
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
	public String toString() {
		// getTask returns the task field, so this check guards the task.getDate and task.getName
		// calls below. The text uses the task's own date.
		if(getContent() != null && getTask() != null) {
			StringBuffer sb = new StringBuffer(TimerUtils.logDate(task.getDate())).append(" ").append(getContent()).append(" ");
			sb.append("got task ").append(task.getName()).append(" created ").append(Activity.toString(task));
			
			return sb.toString();
		} else {	
			return "";
		}
	}
}
