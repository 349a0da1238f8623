/*
 * Maps a STATE activity whose subtype is a transition, an initial state or an override into a
 * StateTransition record. All three subtypes produce the same kind of record with action
 * "changeState". map copies the common fields, the STATE_COLOUR detail value, and the action's
 * actors as the user; shouldApply decides which activities reach it.
 */
package com.brineren.confluence.cloud.migration.usecases.mappers.activity.state;

import com.brineren.confluence.cloud.migration.entity.domain.activity.state.StateTransition;
import com.brineren.confluence.cloud.migration.usecases.mappers.ActivityMapper;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;

public class StateTransitionMapper extends ActivityMapper {
    private static final String STATE_CHANGE = "changeState";

    /**
     * Returns null for a null activity. Unlike the due date mapping, every read of the action is
     * null-checked, so an activity with no action still yields a record holding only the common
     * fields and the action.
     */
    @Override
    public StateTransition map(Activity activity) {
        if (activity == null) {
            return null;
        }

        StateTransition state = new StateTransition();

        populateCommonFields(state, activity);
        state.setAction(STATE_CHANGE);

        if (activity.getAction() != null && activity.getAction().getActionDetails() != null
                && activity.getAction().getActionDetails().getDetail(ActionDetailType.STATE_COLOUR) != null) {
            // Missing details, or no STATE_COLOUR detail, leave the colour unset.
            state.setColour(activity.getAction().getActionDetails().getDetail(ActionDetailType.STATE_COLOUR).getValue());
        }

        if (activity.getAction() != null
                && activity.getAction().getActors() != null) {
            state.setUser(actorListToPerformer(activity.getAction().getActors()));
        }

        return state;
    }

    /**
     * True for STATE with any of STATE_TRANSITION, STATE_INIT or STATE_OVERRIDE; a null activity,
     * action or action type gives false.
     */
    @Override
    public boolean shouldApply(Activity activity) {
        if (activity == null) {
            return false;
        }

        return activity.getAction() != null
                && activity.getAction().getActionType() != null
                && ActionType.Type.STATE.equals(activity.getAction().getActionType().getType())
                && (ActionType.Subtype.STATE_TRANSITION.equals(activity.getAction().getActionType().getSubtype())
                || ActionType.Subtype.STATE_INIT.equals(activity.getAction().getActionType().getSubtype())
                || ActionType.Subtype.STATE_OVERRIDE.equals(activity.getAction().getActionType().getSubtype()));
    }
}
