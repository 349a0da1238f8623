package com.brineren.confluence.cloud.migration.entity.domain.activity;

import com.brineren.confluence.documentActivity.domain.entities.ActionDetail;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;

import lombok.Data;
import lombok.Setter;

/**
 * Represents a change to a resource.
 */
@Data
@Setter
public class Action {
    /**
     * Execution type for the action.
     */
    private ActionType actionType;

    /**
     *  User who performed this action.
     */
    private Actor performer;

    /**
     * Element type of the target of this action.
     */
    private String actuatedElements;

    /**
     * Details of the action, if any available.
     */
    private ActionDetail actionDetails;
}
