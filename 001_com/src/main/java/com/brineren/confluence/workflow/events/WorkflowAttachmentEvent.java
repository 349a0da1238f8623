/*
 * Shared base for the attachment events. It keeps the attachment and the page that owns it, and
 * reports that page as the event's content.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;

public abstract class WorkflowAttachmentEvent extends ContentEvent {

	private AbstractPage page;
	private Attachment attachment;
	
	public WorkflowAttachmentEvent(Object source, Attachment attachment, AbstractPage page) {
		super(source);
		this.attachment = attachment;
		this.page=page;
	}

	public Attachment getAttachment() {
		return attachment;
	}

	/**
	 * The owning page, not the attachment, is given as content, so listeners that work on content
	 * see the page.
	 */
	@Override
	public ContentEntityObject getContent() {
		return page;
	}

	public AbstractPage getAbstractPage() {
		return page;
	}
}
