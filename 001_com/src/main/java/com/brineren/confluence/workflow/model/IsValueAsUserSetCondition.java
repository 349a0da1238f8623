/*
 * True when the listed value names resolve to at least one user through the users list resolver,
 * using the page in the value store; a resolution failure counts as no users.
 */
package com.brineren.confluence.workflow.model;

import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

public class IsValueAsUserSetCondition extends Condition
{
    /**
     * Matches the "usersdefined" key that addMacroParameters writes.
     */
    public static final String PARAM_NAME = "usersdefined";

    private String[] valueNames;

    public IsValueAsUserSetCondition(boolean not, String valueNames) {
        super(not);
        this.valueNames = MiscUtils.splitAndTrim(valueNames);
    }

    public String[] getValueNames()
    {
        return this.valueNames;
    }

    @Override
    public void addMacroParameters(SerializableMacro macro) {
        macro.addParameter("usersdefined", (not ? "!" : "") + MiscUtils.listToString(this.valueNames));
    }

    @Override
    protected boolean evaluateBinary(ValueStore valueStore) throws WorkflowException {
        try {
            // All names are joined with commas and resolved in one call, so a single name that
            // resolves to a user is enough.
            String[] users = this.getUsersListResolver().getValueAsUserNames(valueStore, valueStore.getPage(), String.join(",", this.valueNames), false);

            return users.length > 0;
        } catch (WorkflowException e) {
            // A WorkflowException is caught here and read as no users being set.
            return false;
        }
    }

    @Override
    public String toString(ValueStore v) {
        return MiscUtils.listToString(valueNames) + (not ? "does not " : "") + " have/has users set";
    }


}
