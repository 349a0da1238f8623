/*
 * Carries user ids for exactly one role, either actors or participants, and
 * DocumentActivityQueryFilter.setInvolvedUsers copies the non-null list into the matching filter
 * field.
 */
package com.brineren.workflow.model.document.activity;

import java.util.List;

public class DocumentActivityInvolvedUsers {
    private final List<String> actors;

    private final List<String> participants;

    /**
     * Leaves participants null, so setInvolvedUsers takes the actor branch.
     */
    public static DocumentActivityInvolvedUsers DocumentActivityInvolvedActors(List<String> actors) {
        return new DocumentActivityInvolvedUsers(actors, null);
    }

    public static DocumentActivityInvolvedUsers DocumentActivityInvolvedParticipants(List<String> participants) {
        return new DocumentActivityInvolvedUsers(null, participants);
    }

    /**
     * Protected, so only subclasses and same-package code can create an instance holding both
     * lists at once.
     */
    protected DocumentActivityInvolvedUsers(List<String> actors, List<String> participants) {
        this.actors = actors;
        this.participants = participants;
    }

    public List<String> getActors() {
        return actors;
    }

    public List<String> getParticipants() {
        return participants;
    }
}
