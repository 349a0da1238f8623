package com.brineren.confluence.workflow.macros.actions;

import java.util.Arrays;

/**
 * Names of the action macros. isAction ignores case, so "Set-State" and "set-state" both match
 * SET_STATE.
 */
public enum AvailableActions {
    ADD_COMMENT("add-comment"),
    ADD_RESTRICTION("add-restriction"),
    APPROVE_CHILDREN("approve-children"),
    APPROVE_PAGE("approve-page"),
    COMPLETE_TASK("complete-task"),
    INCLUDE_SEGMENT("include-segment"),
    PUBLISH_PAGE("publish-page"),
    REJECT_CHILDREN("reject-children"),
    REJECT_PAGE("reject-page"),
    REMOVE_LABEL("remove-label"),
    REMOVE_RESTRICTION("remove-restriction"),
    SEND_EMAIL("send-email"),
    SET_LABEL("set-label"),
    SET_MESSAGE("set-message"),
    SET_METADATA("set-metadata"),
    SET_STATE("set-state"),
    SET_RESTRICTIONS("set-restrictions"),
    SET_STATE_EXPIRY("set-state-expiry"),
    REMOTEPUBLISH_PAGE("remotepublish-page"),
    REMOTEREMOVE_PAGE("remoteremove-page");


    private final String value;

    AvailableActions(String value){
        this.value = value;
    }

    public String getValue(){
        return value;
    }

    @Override
    public String toString(){
        return getValue();
    }

    /**
     * Performs a field and method value comparison without
     * considering the character cases represented on both sides.
     *
     * @param value The action value to search.
     * @return True if and only if the given value equals to at
     *    least one of the items specified on the enumeration.
     */
    public static boolean isAction(String value){
        if (value == null) return false;
        return Arrays.stream(AvailableActions.values()).anyMatch(action -> action.getValue().equalsIgnoreCase(value));
    }


}
