/*
 * Maps a STATE activity of subtype STATE_EXPIRY_UPDATE into a StateDueDate record with action
 * "set-expire". It fills the common fields through the inherited populateCommonFields, converts
 * the NEW_EXPIRY_DATE detail from epoch time into a date string, and takes the action's actors as
 * the user. map relies on shouldApply having matched first, because it reads the action type
 * without null checks.
 */
package com.brineren.confluence.cloud.migration.usecases.mappers.activity.state;

import com.brineren.confluence.cloud.migration.entity.domain.activity.state.StateDueDate;
import com.brineren.confluence.cloud.migration.usecases.mappers.ActivityMapper;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.util.FancyDateFormatter;

public class StateDueDateMapper extends ActivityMapper {
    private static final String SET_EXPIRE = "set-expire";
    /**
     * Pattern for the due date string: the date, a literal T, the time down to milliseconds, then
     * a literal Z.
     */
    public static final String CLOUD_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Returns null for a null activity. The subtype test inside repeats the one in shouldApply, so
     * a call with any other subtype skips the due date but still sets the common fields, the
     * action and the user.
     */
    @Override
    protected StateDueDate map(Activity activity) {
        if (activity == null) {
            return null;
        }

        StateDueDate stateDueDate = new StateDueDate();

        populateCommonFields(stateDueDate, activity);
        stateDueDate.setAction(SET_EXPIRE); // Set the action to the constant

        // Expects action and action type to be present, as shouldApply ensures; missing details
        // or NEW_EXPIRY_DATE detail leave the due date unset. A value that is not a decimal long
        // makes Long.parseLong throw NumberFormatException.
        if (ActionType.Subtype.STATE_EXPIRY_UPDATE.equals(activity.getAction().getActionType().getSubtype())
                && activity.getAction().getActionDetails() != null
                && activity.getAction().getActionDetails().getDetail(ActionDetailType.NEW_EXPIRY_DATE) != null) {
            // Convert epoch time to formatted date string
            stateDueDate.setDueDate(FancyDateFormatter.convertEpochToFormattedDate(
                    Long.parseLong(activity.getAction().getActionDetails().getDetail(ActionDetailType.NEW_EXPIRY_DATE).getValue()), CLOUD_DATE_FORMAT));
        }

        // The actors become the user; without actors the user stays unset.
        if (activity.getAction() != null
                && activity.getAction().getActors() != null) {
            stateDueDate.setUser(actorListToPerformer(activity.getAction().getActors()));
        }

        return stateDueDate;
    }

    /**
     * Matches only STATE with STATE_EXPIRY_UPDATE. A null activity, action or action type gives
     * false, and map's unguarded reads depend on that.
     */
    @Override
    protected boolean shouldApply(Activity activity) {
        if (activity == null) {
            return false;
        }

        return activity.getAction() != null
                && activity.getAction().getActionType() != null
                && ActionType.Type.STATE.equals(activity.getAction().getActionType().getType())
                && ActionType.Subtype.STATE_EXPIRY_UPDATE.equals(activity.getAction().getActionType().getSubtype());
    }
}
