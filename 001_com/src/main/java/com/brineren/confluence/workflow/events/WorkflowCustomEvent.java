/*
 * Reports a named custom workflow outcome on a page. It carries a success flag and a message, and
 * the page serves as the event's content.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.AbstractPage;

import org.checkerframework.checker.nullness.qual.NonNull;

public class WorkflowCustomEvent extends ContentEvent {
	private String eventName;
	private boolean success;
	private String message;
	private AbstractPage page;

	/**
	 * All values are stored as given. The event name is free text, and nothing here limits it to a
	 * fixed set.
	 */
	public WorkflowCustomEvent(Object source, AbstractPage page, String eventName, boolean success, String message) {
		super(source);
		this.eventName=eventName;
		this.success=success;
		this.message=message;
		this.page=page;
	}
	
	public String getEventName() {
		return eventName;
	}
	
	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Returns the page from the constructor as it was passed in. The constructor does not check it
	 * for null.
	 */
	@Override
	public @NonNull
	ContentEntityObject getContent() {
		return page;
	}

}
