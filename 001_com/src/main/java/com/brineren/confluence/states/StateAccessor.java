/*
 * Declares storage operations for the workflow states kept on a page: reading a state by uid,
 * reading the latest and latest final state, and changing the state, expiry date, timers and
 * tasks. DefaultStateManager calls these, and adds reindexing and events around most of them.
 */
package com.brineren.confluence.states;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.PageStateTimer;
import com.brineren.confluence.tasks.model.PageTask;

import java.util.Date;
import java.util.List;

public interface StateAccessor {
    @Deprecated
    public List<PageState> getPageStates(AbstractPage page);

    @Deprecated
    public void setPageStates(AbstractPage page, List<PageState> pageStates);

    @Deprecated
    public void removeStates(AbstractPage page);

    public PageState getState(AbstractPage page, int uid);

    public PageState getLatestState(AbstractPage page);

    public PageState getLatestFinalState(AbstractPage page);

    public void setLatestFinalState(AbstractPage page, PageState pageState);

    public void removeLatestFinalState(AbstractPage page);

    /**
     * DefaultStateManager treats the returned state as the page's previous state when it picks
     * events.
     */
    public PageState changeState(AbstractPage page, PageState newState, boolean rollover);

    public PageState changeExpiryDate(AbstractPage page, Date expiryDate);

    public void updateTimer(AbstractPage page, PageStateTimer pageStateTimer);

    public void updateTask(AbstractPage page, PageTask task);

    /**
     * A null return is read by DefaultStateManager as no removal.
     */
    public PageTask removeTask(AbstractPage page, PageTask task, String deletionComment);

    public void addTask(AbstractPage page, PageTask task);

    @Deprecated
    public PageState getPreviousStateToFinalState(AbstractPage page, PageState finalPageState);
}
