/*
 * A StateSelectEvent that carries no selection: its state, assignment and comment getters all
 * return null, so listeners must handle null, and the no-argument constructor uses a fresh Object
 * as source.
 */
package com.brineren.confluence.states.event;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.State;

public class DummyStateSelectEvent extends ConfluenceEvent implements StateSelectEvent {
	public DummyStateSelectEvent() {
		super(new Object());
	}
	public DummyStateSelectEvent(Object src) {
		super(src);
	}

	@Override
	public State getSelectedState() {
		return null;
	}

	@Override
	public Assignment getAssignment() {
		return null;
	}

	@Override
	public String getComment() {
		return null;
	}
}
