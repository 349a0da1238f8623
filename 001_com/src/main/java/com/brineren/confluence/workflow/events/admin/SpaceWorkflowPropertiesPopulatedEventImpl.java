/*
 * Announces that a space's workflow properties were populated. The only thing it carries is the
 * space.
 */
package com.brineren.confluence.workflow.events.admin;

import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.event.WorkflowSpaceEvent;

public class SpaceWorkflowPropertiesPopulatedEventImpl implements WorkflowSpaceEvent {
	
	protected final Space space;
	
	public SpaceWorkflowPropertiesPopulatedEventImpl(Space space) {
		this.space=space;
	}

	@Override
	public Space getSpace() {
		return space;
	}
}
