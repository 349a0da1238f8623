/*
 * Event for a page's state being closed, holding the states before and after the change. Both
 * states are fixed at construction. toString writes a log line dated by the new state that names
 * the page, the change and the new state's activity.
 */
package com.brineren.confluence.states.event.page;

import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.event.StateClosedEvent;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.timers.TimerUtils;

public class PageStateClosedEvent extends PageEvent implements StateClosedEvent {
    private final PageState oldState;
    private final PageState newState;

    public PageStateClosedEvent(Object src, Page page, PageState oldState, PageState newState) {
        super(src, page);
        this.oldState = oldState;
        this.newState = newState;
    }

    /**
     * Despite its name, this returns the earlier PageState, not an event.
     */
    @Override
    public PageState getPreviousEvent() {
        return oldState;
    }

    @Override
    public PageState getState() {
        return newState;
    }

    @Override
    public String toString() {
        if (newState==null || getContent()==null)
            return "";
        StringBuffer sb=new StringBuffer(TimerUtils.logDate(newState.getDate())).append(" ").append(getContent());
        
        // When there is no earlier state the text reads "changed to X" instead of "changed from W
        // to X".
        if (oldState!=null)
            sb.append(" changed from ").append(oldState.getState()).append(" to ").append(newState.getState());
        else
            sb.append(" changed to ").append(newState.getState());
        sb.append(" ").append(Activity.toString(newState));
        return sb.toString();
    }
}
