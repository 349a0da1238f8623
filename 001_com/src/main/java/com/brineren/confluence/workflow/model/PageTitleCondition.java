/*
 * Matches when the current page's title equals the stored title exactly, case included. The macro
 * form is a "title" parameter with "!" in front when negated.
 */
package com.brineren.confluence.workflow.model;

import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

public class PageTitleCondition extends Condition
{
    private String title;

    public PageTitleCondition(boolean not, String title)
    {
        super (not);
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }

    protected boolean evaluateBinary (ValueStore valueStore)
        throws WorkflowException
    {
        // Uses String.equals, so "Home" does not match "home"; a null page title would throw here.
        return valueStore.getPage().getTitle().equals(this.title);
    }

    public void addMacroParameters (SerializableMacro macro)
    {
        macro.addParameter("title", (not?"!":"") + this.title);
    }

    public String toString (ValueStore valueStore)
    {
        return "page title is " + (not ? " not \"" : "\"") + title + "\"";
    }
}
