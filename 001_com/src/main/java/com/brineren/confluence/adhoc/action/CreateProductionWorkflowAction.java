/*
 * Opens the production workflow designer on a new, empty workflow rather than loading a stored
 * one. It reuses the production edit flow, so the helper builds createProductionWorkflow links
 * because both isProduction and isNewWorkflow return true.
 */
package com.brineren.confluence.adhoc.action;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.opensymphony.util.TextUtils;

@ReadOnlyAccessBlocked
public class CreateProductionWorkflowAction extends EditProductionWorkflowAction {

    @Override
    protected boolean isNewWorkflow() {
        return true;
    }

    @Override
    protected DesignerTab getTab() {
        // With no tab parameter the designer opens on MARKUP; any given tab is parsed by the
        // parent, where unknown names fall back to STATES.
        if (!TextUtils.stringSet(tab)) {
            return DesignerTab.MARKUP;
        } else {
            return super.getTab();
        }
    }

    @Override
    protected Workflow getWorkflow() throws WorkflowException {
        // The parent's execute clears the session workflow before calling this method, so the new
        // empty workflow stored here is the one left in session. Its name starts from the
        // localized default and is made unique within the space.
        Workflow workflow = adhocWorkflowManager.createEmptyWorkflow(adhocWorkflowDao.createUniqueWorkflowTemplateName(getSpaceKey(),getText("brineren.awp.newworkflowname")));
        adhocWorkflowManager.setWorkflowInSession(workflow, 0L);
        return workflow;
    }
    
    
}
