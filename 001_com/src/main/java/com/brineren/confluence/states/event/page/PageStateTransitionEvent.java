/*
 * Event for a page moving from one state to another, and the parent of the init and override
 * events. The old and new PageState are fixed at construction, while the initial flag and the
 * source event name can be changed afterward. toString composes a dated log line describing the
 * change and the new state's activity.
 */
package com.brineren.confluence.states.event.page;

import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.event.StateTransitionEvent;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.timers.TimerUtils;

public class PageStateTransitionEvent extends PageEvent implements StateTransitionEvent {
    private final PageState oldState;
    private final PageState newState;
    /**
     * Transient, so Java serialization drops it and a deserialized event reads false.
     */
    private transient boolean initial;
    /**
     * Defaults to "statechanged" unless a caller replaces it through setSourceEvent.
     */
    private String sourceEvent = "statechanged";

    public String getSourceEvent() { return sourceEvent; }
    public void setSourceEvent(String sourceEvent) { this.sourceEvent = sourceEvent; }

    public PageStateTransitionEvent(Object src, Page page, PageState oldState, PageState newState) {
        super(src, page);
        this.oldState = oldState;
        this.newState = newState;
    }

    @Override
    public PageState getPreviousEvent() {
        return oldState;
    }

    @Override
    public PageState getState() {
        return newState;
    }

    public boolean isInitial() {
        return initial;
    }

    public void setInitial(boolean initial) {
        this.initial = initial;
    }

	@Override
    public String toString() {
        if (newState==null || getContent()==null)
            return "";
        StringBuffer sb=new StringBuffer(TimerUtils.logDate(newState.getDate())).append(" ").append(getContent());
        // Without an old state the line reads "changed to X" instead of "changed from W to X".
        if (oldState!=null)
        	sb.append(" changed from ").append(oldState.getState()).append(" to ").append(newState.getState());
        else
        	sb.append(" changed to ").append(newState.getState());
        sb.append(" ").append(Activity.toString(newState));
        return sb.toString();
    }
}
