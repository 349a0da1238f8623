/*
 * Saves the current workflow as a space workflow template under the space key and the command's
 * workflow name. It does this only when the command targets neither a page nor a production
 * workflow; otherwise it throws WorkflowException. validateWorkflow adds no checks, and the
 * command needs no existing state or task.
 */
package com.brineren.confluence.adhoc.command;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.core.service.ServiceCommandValidator;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;

/**
 * Command for saving space workflow
 */
@ReadOnlyAccessBlocked
public class SaveSpaceWorkflowCommand extends AbstractAdhocWorkflowCommand {

    public void doWithWorkflow(Workflow workflow) throws WorkflowException {
        if (this.getPage() == null && !isProduction()) {
            this.workflowContainerManager.saveWorkflowTemplate(getSpaceKey(), workflow, false, workflowName);
        } else {
            throw new WorkflowException("Not matching workflow. This command requires an space workflow");
        }
    }
    
    

	public void validateWorkflow(ServiceCommandValidator validator, Workflow workflow) {
	}

	public boolean requiresExistingState() {
		return false;
	}

	public boolean requiresExistingTask() {
		return false;
	}

}
