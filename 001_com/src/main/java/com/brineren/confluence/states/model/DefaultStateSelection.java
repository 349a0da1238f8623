package com.brineren.confluence.states.model;

import java.util.List;

/**
 * Indicates that a state was implicitly selected without user interaction
 */
public class DefaultStateSelection extends StateSelection {
    public DefaultStateSelection(List<State> allowedStates) {
        super(null, getNames(allowedStates));
    }

    /**
     * Always false, which marks the selection as made without user interaction.
     */
    @Override
    public boolean isExplicit() {
        return false;
    }
}
