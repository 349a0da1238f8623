/*
 * Announces a status macro change as an entity update. It carries one content entity and the
 * status title that was set.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.event.events.content.Contented;
import com.atlassian.confluence.event.events.types.ConfluenceEntityUpdated;

/**
 * This is fired in the case of an update in the status macro.
 */
public class PageStatusMacroUpdateEvent extends ContentEvent implements ConfluenceEntityUpdated, Contented {
	private String newStatusTitle;
	private ContentEntityObject contentEntity;

	public PageStatusMacroUpdateEvent(Object source, ContentEntityObject oldContentEntity, String newStatusTitle) {
		super(source);
		// Only the entity passed as the old one is kept. getOld, getNew and getContent all return
		// it, so the old and new states differ only through newStatusTitle.
		this.contentEntity = oldContentEntity;
		this.newStatusTitle = newStatusTitle;
	}

	public String getNewStatusTitle() {
		return newStatusTitle;
	}

	@Override
	public ConfluenceEntityObject getOld() {
		return contentEntity;
	}

	@Override
	public ConfluenceEntityObject getNew() {
		return contentEntity;
	}

	@Override
	public ContentEntityObject getContent() {
		return contentEntity;
	}

}
