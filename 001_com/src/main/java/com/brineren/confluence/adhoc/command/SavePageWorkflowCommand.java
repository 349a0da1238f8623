/*
 * Stores the session copy of a page workflow to its page; marked to be blocked in read-only access
 * mode.
 */
package com.brineren.confluence.adhoc.command;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.core.service.ServiceCommandValidator;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;

@ReadOnlyAccessBlocked
public class SavePageWorkflowCommand extends AbstractAdhocWorkflowCommand {


    public void doWithWorkflow(Workflow workflow) throws WorkflowException {
        // A request made only by space key and name has no page, so it fails here with a workflow
        // error that executeInternal reports.
        if (getPage() == null) {
            throw new WorkflowException("Not matching workflow. This command requires a page workflow");
        }
        adhocWorkflowManager.savePageWorkflow(getPage(), workflow, false);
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
