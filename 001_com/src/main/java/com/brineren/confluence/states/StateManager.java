/*
 * Declares the state operations that workflow code calls: changing a page's state with or without
 * a change reason, adjusting its tasks, timer and expiry date, and announcing a state selection.
 * DefaultStateManager implements it by persisting through StateAccessor and publishing events
 * after the changes.
 */
package com.brineren.confluence.states;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.readack.model.ReadAck;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.PageStateTimer;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.StateChangeReason;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.model.Approval;

import java.util.Date;

public interface StateManager {
    /**
     * Behaves like the eight-argument form with a null reason, so no override or initialisation
     * events are chosen.
     */
    public PageState setState(ValueStore valueStore, State newPageState, boolean keepTasks, ConfluenceUser performer, String comment, Assignment assignment, ReadAck readAck);

    public PageState setState(ValueStore valueStore, State newPageState, boolean keepTasks, ConfluenceUser performer, String comment, Assignment assignment, ReadAck readAck, StateChangeReason reason);

    public void updateTask(AbstractPage page, PageTask task);

    public void addTask(AbstractPage page, PageTask task);

    public void removeTask(AbstractPage page, PageTask pageTask, String deletionComment);

    /**
     * The implementation publishes the comment with the state selection event.
     */
    public void selectState(AbstractPage page, State state, String comment, Assignment assignment);

    public void updateTimer(AbstractPage page, PageStateTimer stateTimer);

    @Deprecated
    public Approval getOrCreatePreceedingApproval(State state);

    /**
     * Returns the page's state after its expiry date has been changed.
     */
    public PageState setExpiryDate(AbstractPage page, Date expiryDate);
}
