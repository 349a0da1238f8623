/*
 * Turns a due-date change on a workflow state into an Activity, either an expiry update or an
 * expiry removal. map takes the state's current due-date record from a state-expiry-updated event,
 * while StatesMapper calls buildActivity once for each record in a state's due-date history. Each
 * activity is credited to the record's performer and dated by the record's own date, not by the
 * due date it sets.
 */
package com.brineren.confluence.documentActivity.mapper.state;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.Action;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.mapper.EventActivityMapper;
import com.brineren.confluence.documentActivity.mapper.GenericEventActivityMapper;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.event.StateExpiryUpdatedEvent;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.WorkflowUserException;

import java.util.Date;

public class StateDueDateMapper extends GenericEventActivityMapper implements EventActivityMapper {

    public StateDueDateMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    @Override
    public Activity map(ConfluenceEvent event) throws WorkflowUserException {

        if (event instanceof StateExpiryUpdatedEvent) {

            StateExpiryUpdatedEvent stateExpiryUpdatedEvent = (StateExpiryUpdatedEvent) event;
            PageState state = stateExpiryUpdatedEvent.getState();

            // Only the current due-date record is mapped here; earlier records in the history are
            // not.
            return buildActivity(stateExpiryUpdatedEvent.getAbstractPage(), stateExpiryUpdatedEvent.getState(), state.getCurrentDueDate());
        }


        return null;
    }

    protected Activity buildActivity(AbstractPage abstractPage, PageState state, DueDateRecord dueDateRecord) throws WorkflowUserException {
        // The subtype depends on the record, so the ActionType is filled in step by step instead
        // of through the two-argument constructor.
        ActionType transition = new ActionType();
        transition.setType(ActionType.Type.STATE);

        Date expiryDate = dueDateRecord.getDueDate();
        // A record without a due date means the expiry was cleared, so it becomes
        // STATE_EXPIRY_REMOVED and carries no NEW_EXPIRY_DATE detail.
        if (expiryDate == null) {
            transition.setSubtype(ActionType.Subtype.STATE_EXPIRY_REMOVED);
        } else {
            transition.setSubtype(ActionType.Subtype.STATE_EXPIRY_UPDATE);
        }

        ActionDetails details = new ActionDetails();
        details.addAll(buildStateActionDetails(state));

        if (expiryDate != null) {
            // Stored as the epoch-millisecond value rendered as a string, the same form
            // StateExpiredMapper uses for this detail.
            details.addDetail(ActionDetailType.NEW_EXPIRY_DATE, String.valueOf(expiryDate.getTime()));
        }

        // The actor comes from the record's performer rather than the state's, so each history
        // entry is credited on its own.
        Action action = new Action(transition, actorUtils.buildActor(dueDateRecord.getPerformer()), details);
        return new Activity(buildTarget(abstractPage), dueDateRecord.getDate().getTime(), action);
    }

}
