/*
 * Opens the space workflow designer on a new, empty template rather than a stored one. The
 * parent's execute clears the session first and then calls getWorkflow here, so the freshly
 * created workflow stays in session. The helper then builds createSpaceWorkflow links.
 */
package com.brineren.confluence.adhoc.action;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.opensymphony.util.TextUtils;

import org.apache.log4j.Logger;

@ReadOnlyAccessBlocked
public class CreateSpaceWorkflowAction extends EditSpaceWorkflowAction {

    private static final Logger log = Logger.getLogger(CreateSpaceWorkflowAction.class);

    @Override
    protected boolean isNewWorkflow() {
        return true;
    }

    @Override
    protected DesignerTab getTab() {
        // An empty or null tab opens MARKUP first, whereas the parent would fall back to STATES.
        if (!TextUtils.stringSet(tab)) {
            return DesignerTab.MARKUP;
        } else {
            return super.getTab();
        }
    }

    @Override
    protected Workflow getWorkflow() throws WorkflowException {
        // The name is the localized default made unique in the space. The markup body is later
        // looked up by this generated name.
        Workflow workflow = adhocWorkflowManager.createEmptyWorkflow(adhocWorkflowDao.createUniqueWorkflowTemplateName(getSpaceKey(), getText("brineren.awp.newworkflowname")));
        adhocWorkflowManager.setWorkflowInSession(workflow, 0L);
        return workflow;
    }
}
