/*
 * Marks a removed attachment version. It adds nothing to its base and differs only by type, so
 * listeners can subscribe to it.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;

public class WorkflowAttachmentVersionRemoveEvent extends WorkflowAttachmentEvent {

	public WorkflowAttachmentVersionRemoveEvent(Object source, Attachment attachment, AbstractPage page) {
		super(source, attachment, page);
	}

}
