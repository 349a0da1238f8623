/*
 * Replaces a workflow with one parsed from submitted markup and saves it to the page, the space's
 * production workflow or a space template, depending on where the command points. Any
 * WorkflowException from parsing, validating or saving is caught and turned into a failed Response
 * instead of being thrown. getBean returns that Response; on success it also carries the markup
 * regenerated from the parsed workflow.
 */
package com.brineren.confluence.adhoc.command;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.core.service.ServiceCommandValidator;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.WorkflowUserException;
import com.opensymphony.util.TextUtils;

import org.apache.log4j.Logger;

/**
 * Command for saving ad-hoc workflow defined by markup
 */
@ReadOnlyAccessBlocked
public class SaveWorkflowMarkupCommand extends AbstractAdhocWorkflowCommand {
	private static final Logger log = Logger.getLogger(SaveWorkflowMarkupCommand.class);

    private String workflowMarkup;
    private Response response;


    /**
     * The current workflow is used only to supply a name when the markup gives none.
     */
    public void doWithWorkflow(Workflow currentWorkflow) throws WorkflowException {
        try {
            Workflow newWorkflow = parseWorkflowMacro();
            newWorkflow.validateWorkflow();

            //if workflow name is not specified, use the old one  
            if (!TextUtils.stringSet(newWorkflow.getName()))
                newWorkflow.setName(currentWorkflow.getName());

            // On a page the saved name is always the command's workflowName, overriding any name
            // from the markup. For production and template saves, the markup's name is kept and
            // workflowName is passed as the old name.
            if (getPage() != null) {
            	newWorkflow.setName(this.workflowName);
            	saveAsPageWorkflow(newWorkflow);
            } else if (isProduction()) {
                saveAsProductionWorkflow(newWorkflow, this.workflowName);
            } else {
                saveAsWorkflowTemplate(newWorkflow, this.workflowName);
            }

            // The session copy is cleared only after a save succeeds; if anything fails, it stays
            // in the session.
            this.adhocWorkflowManager.removeWorkflowFromSession();

            // The returned markup comes from toMacro on the parsed workflow, not from the
            // submitted text.
            this.response = new Response(true, getText("brineren.awp.designer.sucess.markup"), newWorkflow.toMacro().toString());
        } catch (WorkflowException e) {
             this.response = new Response(false, e.getMessage());
        }
    }
    
    private void saveAsProductionWorkflow(Workflow workflow, String oldWorkflowName) {
        this.workflowContainerManager.saveProductionWorkflow(getSpaceKey(), workflow, oldWorkflowName);
    }

    private void saveAsWorkflowTemplate(Workflow workflow, String oldWorkflowName) {
        workflowContainerManager.saveWorkflowTemplate(getSpaceKey(), workflow, false, oldWorkflowName);
    }

    private void saveAsPageWorkflow(Workflow workflow) throws WorkflowException {
        adhocWorkflowManager.savePageWorkflow(getPage(), workflow, false);
    }

    private Workflow parseWorkflowMacro() throws WorkflowException {
    	AbstractPage pageToUse = (getPage() != null) ? getPage() : new Page();
    	
    	Workflow workflow = adhocWorkflowManager.parseWorkflowMarkup(this.workflowMarkup);
    	// The parser reports problems through an error message on the returned workflow instead of
    	// throwing, so a set message is turned into a user exception here.
    	if (TextUtils.stringSet(workflow.getErrorMessage()))
    		throw new WorkflowUserException("brineren.awp.designer.error.markup", workflow.getErrorMessage());
    	
    	return workflow;
    }

	@Override
	public void validateWorkflow(ServiceCommandValidator validator, Workflow workflow) {
	}

    /**
     * The two-argument constructor, used for failures, leaves markup null.
     */
    public class Response {
        boolean ok;
        String message;
        String markup;

        public Response(boolean ok, String message) {
            this.ok = ok;
            this.message = message;
        }

        public Response(boolean ok, String message, String markup) {
            this.ok = ok;
            this.message = message;
            this.markup = markup;
        }

        public boolean isOk() {
             return ok;
        }

        public String getMarkup() {
            return markup;
        }

        public String getMessage() {
             return message;
        }
    }

    /**
     * Null until doWithWorkflow has run.
     */
    public Object getBean() {
         return this.response;
    }

    public void setWorkflowMarkup(String workflowMarkup) {
        this.workflowMarkup = workflowMarkup;
    }

	public boolean requiresExistingTask() {
		return false;
	}

	public boolean requiresExistingState() {
		return false;
	}
}
