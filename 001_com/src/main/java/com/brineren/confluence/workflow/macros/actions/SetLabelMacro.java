/*
 * Adds a label to a page as a workflow action, or hands it to the page's children when the
 * children flag is set.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflow.WorkflowException;

import java.util.List;

public class SetLabelMacro extends AbstractLabelMacro
{
    public static final String MACRO_NAME = "set-label";
    
    @Override
    protected String getName()
    {
        return MACRO_NAME;
    }

    /**
     * @see com.brineren.confluence.workflow.macros.actions.AbstractLabelMacro#doLabelAction(com.atlassian.confluence.labels.Label, com.atlassian.confluence.pages.AbstractPage, boolean)
     */
    @Override
    public void doLabelAction(Label label, AbstractPage page, boolean children)
        throws WorkflowException 
    {
        if(children) {
            // The children case is handed to the inherited defferLabelActionToChildren with true.
            defferLabelActionToChildren(page,label, true);
        } else {
        	// The label is added only when the page does not already carry it, so repeating the
        	// action adds no duplicate.
        	List labels = page.getLabels();
            if(!labels.contains(label)) {
                labelManager.addLabel(page, label);
            }
        }
    }
}
