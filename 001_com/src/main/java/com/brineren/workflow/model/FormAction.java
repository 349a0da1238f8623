/*
 * Immutable action describing a form of InputFields, with flags for whether it can run and whether
 * it was initialized.
 */
package com.brineren.workflow.model;

import java.util.List;

public class FormAction implements Action
{
    private final boolean canExecute;
    /**
     * Stored as passed in, so this object and the caller share the same list.
     */
    private final List<InputField> inputFields;
    private final boolean initialized;

    public FormAction(boolean canExecute, List<InputField> inputFields, boolean initialized)
    {
        this.canExecute = canExecute;
        this.inputFields = inputFields;
        this.initialized = initialized;
    }

    public List<InputField> getInputFields()
    {
        return inputFields;
    }

    @Override
    public String getName()
    {
        // A form action has no name of its own, so this returns the empty string.
        return "";
    }

    @Override
    public boolean canExecute()
    {
        return canExecute;
    }

    public boolean isInitialized()
    {
        return initialized;
    }
}
