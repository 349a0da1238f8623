/*
 * Matches when the current page's space key equals the stored key exactly. The macro form is a
 * "spacekey" parameter prefixed with "!" when negated, and toString phrases the negated and plain
 * cases separately.
 */
package com.brineren.confluence.workflow.model;

import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

public class SpaceKeyCondition extends Condition
{
    String spaceKey;

    public SpaceKeyCondition(boolean not, String spaceKey)
    {
        super (not);
         this.spaceKey = spaceKey;
    }

    public String getSpaceKey()
    {
        return this.spaceKey;
    }

    protected boolean evaluateBinary (ValueStore valueStore)
        throws WorkflowException
    {
        // Case-sensitive String.equals on the page's space key; a null space key on the page would
        // throw.
        return valueStore.getPage().getSpaceKey().equals(this.spaceKey);
    }

    public void addMacroParameters(SerializableMacro macro)
    {
        macro.addParameter("spacekey", (not?"!":"") + spaceKey);
    }

    public String toString(ValueStore valueStore)
    {
        if (!not)
            return "page is in Space [" + spaceKey + ":]";
        return "page is not in Space [" + spaceKey + ":]";
    }
}
