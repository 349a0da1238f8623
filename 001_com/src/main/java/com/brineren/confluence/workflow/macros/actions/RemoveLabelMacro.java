/*
 * Removes a label from a page, or with the children flag set, passes the removal on to the child
 * pages through the base class.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflow.WorkflowException;

import java.util.List;

public class RemoveLabelMacro extends AbstractLabelMacro {
    public static final String MACRO_NAME = "remove-label";

    @Override
    protected String getName() {
        return MACRO_NAME;
    }

    @Override
    public void doLabelAction(Label label, AbstractPage page, boolean children) throws WorkflowException {
        // The false argument selects removal in the shared child-label helper.
        if (children) {
            defferLabelActionToChildren(page, label, false);
        } else {
            List labels = page.getLabels();
            // A label not on the page is skipped, so no removal call is made for it.
            if (labels.contains(label)) {
                labelManager.removeLabel(page, label);
            }
        }
    }
}
