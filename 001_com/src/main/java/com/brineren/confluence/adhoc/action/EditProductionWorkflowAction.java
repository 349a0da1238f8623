/*
 * Edits a space's production workflow. It uses the same execute flow as the space template editor
 * but loads the workflow from the production store and marks the helper as production, so its
 * links point to editProductionWorkflow and saveproductionworkflow.
 */
package com.brineren.confluence.adhoc.action;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;

@ReadOnlyAccessBlocked
public class EditProductionWorkflowAction extends EditSpaceWorkflowAction {

    /**
     * Forces the MARKUP tab, then runs the normal execute, so the designer reopens on the markup
     * view.
     */
    public String editWithError() throws Exception {
        setTab(DesignerTab.MARKUP.getName());
        return super.execute();
    }

    @Override
    protected Workflow getWorkflow() throws WorkflowException {
        return workflowContainerManager.getProductionWorkflow(getSpaceKey(), workflowName);
    }

    @Override
    protected boolean isProduction() {
        return true;
    }

    /**
     * Reads the body from production storage. execute still fills the helper's markup body through
     * the template lookup.
     */
    public String getWorkflowBodyAsStringHtml(){
        return adhocWorkflowDao.getProductionWorkflowBody(getSpaceKey(), workflowName);
    }
    
}
