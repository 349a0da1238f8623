package com.brineren.confluence.workflowcontainer.model;

/**
 * A workflow element that writes itself back as workflow markup.
 */
public interface Macroable {

    SerializableMacro toMacro();

    /**
     * Elements whose markup depends on whether the workflow has a final state override this.
     */
    default SerializableMacro toMacro(boolean workflowHasFinalState) {
        return toMacro();
    }
}
