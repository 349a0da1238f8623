/*
 * Matches when the current page or any ancestor found by following getParent carries the labels
 * tested by the inherited hasLabel. Only Page instances are walked; any other page type never
 * matches. The macro parameter and description reuse the parent class's label formatting.
 */
package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

/**
 * Matches if the page or one of its ancestors has the labels
 */
public class ParentHasLabelCondition extends HasLabelCondition
{

    public ParentHasLabelCondition(boolean not, Label[] labels)
    {
        super (not, labels);
    }

    protected boolean evaluateBinary (ValueStore valueStore)
        throws WorkflowException
    {
        AbstractPage _page = valueStore.getPage();
        // Non-Page content such as blog posts has no parent chain here, so it returns false.
        if (!(_page instanceof Page)) return false;
        Page page = (Page) _page;
        // The walk starts at the page itself, so a label on the page alone is enough, and stops at
        // the root, where getParent gives null.
        while (page != null)
        {
            if (this.hasLabel(page)) return true;
            page = page.getParent();
        }
        return false;
    }


    public void addMacroParameters (SerializableMacro macro)
    {
        macro.addParameter("parenthaslabel", (not ? "!" : "") + toString(this.labels));
    }

    public String toString(ValueStore valueStore)
    {
        return "parent " + super.toString(valueStore);
    }

}
