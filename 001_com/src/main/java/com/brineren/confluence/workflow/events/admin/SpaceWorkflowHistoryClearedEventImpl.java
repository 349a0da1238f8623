/*
 * Announces that a space's workflow history was cleared. The only thing it carries is the space,
 * which is set once in the constructor.
 */
package com.brineren.confluence.workflow.events.admin;

import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.event.admin.SpaceWorkflowHistoryClearedEvent;

public class SpaceWorkflowHistoryClearedEventImpl implements SpaceWorkflowHistoryClearedEvent {

	protected final Space space;
	
	public SpaceWorkflowHistoryClearedEventImpl(Space space) {
		this.space=space;
	}

	@Override
	public Space getSpace() {
		return space;
	}
}
