/*
 * What was done in an activity: its type, the users who did it and its details, with accessors
 * used for JAXB binding.
 */
package com.brineren.confluence.documentActivity.domain.entities;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What was done (type and subtype), by whom, and its details.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.PROPERTY)
public class Action {
    private ActionType actionType;
    private List<Actor> actors;
    private ActionDetails actionDetails;

    /**
     * Single-actor constructor: wraps the actor in a new mutable ArrayList so more actors can be
     * added later; a null actor becomes a null entry.
     */
    public Action(ActionType actionType, Actor actor, ActionDetails actionDetails) {
        this.actionType = actionType;
        this.actors = new ArrayList<>();
        this.actors.add(actor);
        this.actionDetails = actionDetails;
    }
}
