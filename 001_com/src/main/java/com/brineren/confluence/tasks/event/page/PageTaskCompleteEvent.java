package com.brineren.confluence.tasks.event.page;

import com.brineren.confluence.tasks.event.TaskCompleteEvent;
import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.timers.TimerUtils;

/**
 * Raised when one task of the current page state is completed.
 */
public class PageTaskCompleteEvent extends PageEvent implements TaskCompleteEvent {

	private PageState state;
	private PageTask task;
	private TaskCompletion completion;
	
	public PageTaskCompleteEvent(Object src, Page page, PageState state, PageTask task, TaskCompletion completion) {
		super(src, page);
		this.state = state;
		this.task = task;
		this.completion = completion;
	}

	@Override
	public PageState getState() {
		return state;
	}

	@Override
	public PageTask getTask() {
		return task;
	}

	@Override
	public AbstractPage getAbstractPage() {
		return getPage();
	}

	@Override
	public TaskCompletion getCompletion() {
		return completion;
	}

	@Override
	public String toString() {
		// The date in the text comes from the completion, not the task. If the content, task or
		// completion is null, the text is empty.
		if(getContent() != null && task != null && completion != null) {
			StringBuffer sb = new StringBuffer(TimerUtils.logDate(completion.getDate())).append(" ").append(getContent()).append(" ");
			// Unlike the blog post variant, the task name is quoted here.
			sb.append("got task '").append(task.getName()).append("' ").append(completion.toString());
			return sb.toString();
		} else {	
			return "";
		}
	}
}
