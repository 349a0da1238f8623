/*
 * Applies edited workflow properties (name, description and labels) to a workflow and returns the
 * description rendered as inline XHTML. The setters take the new values, validateWorkflow checks
 * the name against Confluence page-title rules, and doWithWorkflow writes the values to the
 * workflow. doWithWorkflow also stores a PropertiesWorkflowResponse, which getBean then returns
 * instead of the inherited bean.
 */
package com.brineren.confluence.adhoc.command;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.core.service.ServiceCommandValidator;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelParser;
import com.atlassian.confluence.labels.ParsedLabelName;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.WorkflowUserException;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Command for saving workflow properties
 */
@ReadOnlyAccessBlocked
public class SavePropertiesCommand extends AbstractAdhocWorkflowCommand {    
	private String newWorkflowName;
    private String newWorkflowDescription;
    private String newLabelName;
    
    /**
     * Null until doWithWorkflow finishes; getBean uses that null check to choose between this
     * response and the inherited bean.
     */
    WorkflowResponse propertiesResponse;


    /**
     * Injected through setWikiStyleRenderer and used in doWithWorkflow with no null check, so it
     * must be set before the command runs.
     */
    private WikiStyleRenderer wikiStyleRenderer;

    public void doWithWorkflow(Workflow workflow) throws WorkflowException {
        // Name and description are assigned before the labels are parsed, so if a label is
        // rejected the workflow object already holds the new name and description.
        workflow.setName(newWorkflowName);
        workflow.setDescription(this.newWorkflowDescription);
        // A null or empty label string clears every label rather than keeping the old ones.
        if (TextUtils.stringSet(this.newLabelName)) {
            List<Label> newLabels = new ArrayList<>();
            for (String labelName : MiscUtils.splitAndTrim(this.newLabelName)) {
                ParsedLabelName parsedLabelName = LabelParser.parse(labelName);
                // The first label that LabelParser rejects aborts the command with a user error
                // naming that label, and setLabels is never reached, so the previous labels stay
                // in place.
                if (parsedLabelName == null) {
                    throw new WorkflowUserException("label.invalid.name", labelName);
                } else {
                    newLabels.add(parsedLabelName.toLabel());
                }
            }
            workflow.setLabels(newLabels);
        } else {
            workflow.setLabels(Collections.<Label>emptyList());
        }
        
        PageContext pageContext = new PageContext();
        // Renders the description just set on the workflow, in inline mode, so the response
        // carries displayable XHTML rather than wiki markup.
        pageContext.pushRenderMode(RenderMode.INLINE);
        String renderedBody = wikiStyleRenderer.convertWikiToXHtml(pageContext, workflow.getDescription());
        
        this.propertiesResponse = new PropertiesWorkflowResponse(renderedBody);
    }
    
    public void validateWorkflow(ServiceCommandValidator validator, Workflow workflow) {
    	// The new name must pass Confluence's page-title check; the rejected name is passed as the
    	// message argument.
    	if(!Page.isValidPageTitle(this.newWorkflowName)) {
    		validator.addValidationError("brineren.awp.designer.error.workflow.name",new Object[]{this.newWorkflowName});
    	}
    }
    
    public Object getBean() {
        if (this.propertiesResponse != null)
            return this.propertiesResponse;
        else
            return super.getBean();
    }
    
    public void setWikiStyleRenderer(WikiStyleRenderer wikiStyleRenderer) {
        this.wikiStyleRenderer = wikiStyleRenderer;
    }
    
    /**
     * Non-static inner response that carries only the rendered description back to the caller
     * through getBean.
     */
    public class PropertiesWorkflowResponse extends WorkflowResponse {
        private String renderedDescription;
        
        public PropertiesWorkflowResponse(String renderedDescription) {
            this.renderedDescription = renderedDescription;
        }

        public String getRenderedDescription() {
            return renderedDescription;
        }
    }

	/**
	 * Only workflow-level properties change, so the command needs neither an existing state nor an
	 * existing task.
	 */
	public boolean requiresExistingState() {
		return false;
	}

	public boolean requiresExistingTask() {
		return false;
	}

	public void setNewWorkflowDescription(String newWorkflowDescription) {
		this.newWorkflowDescription = newWorkflowDescription;
	}

	public void setNewWorkflowName(String newWorkflowName) {
		this.newWorkflowName = newWorkflowName;
	}

	public void setNewLabelName(String newLabelName) {
		this.newLabelName = newLabelName;
	}

}
