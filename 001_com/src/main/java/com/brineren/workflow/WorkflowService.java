/*
 * Declares loading a workflow from markup, lookup, removal and activation, for either a content
 * entity or a Space, together with space workflow templates and HTML fragments for a custom theme.
 * Methods that take markup may throw WorkflowException; removal, activation and template removal
 * do not declare it.
 */
package com.brineren.workflow;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.model.Workflow;

import java.util.List;
import java.util.Map;

public interface WorkflowService {

	/**
	 * Interface fields are implicitly public static final, so these three keys are compile-time
	 * constants shared by every implementation.
	 */
	String CUSTOM_THEME_HTML_MENU = "menu";
	String CUSTOM_THEME_HTML_HEADER = "header";
	String CUSTOM_THEME_HTML_FOOTER = "footer";

	public String getVersion();

	public Workflow loadWorkflow (ContentEntityObject entity, String workflowMarkup) throws WorkflowException;

	Workflow loadWorkflow (Space space, String workflowMarkup) throws WorkflowException;

	void removeWorkflow (ContentEntityObject content);

    void removeWorkflow(Space space, String workflowName);

    public Workflow getWorkflow (ContentEntityObject page);

	public List<Workflow> getActiveWorkflows (ContentEntityObject page);

    /**
     * Space lookups need a workflow name, while content lookups take only the entity.
     */
    public Workflow getWorkflow (Space space, String workflowName);

	public List<Workflow> getWorkflows (Space space);

	public void activateSpaceWorkflow (Space space, String workflowName);

	public void deactivateSpaceWorflow (Space space, String workflownName);

    public List<Workflow> getWorkflowTemplates ();

    public List<Workflow> getWorkflowTemplates (Space space);

    public void addWorkflowTemplate (Space space, String workflowMarkup) throws WorkflowException;

    public void removeWorkflowTemplate (Space space, String templateName);

	String getCustomThemeWorkflowHtml(ContentEntityObject entity);

	Map<String, String> getWorkflowHtmlElements(ContentEntityObject entity);

	/**
	 * Adds publishedVersion to the one-argument form.
	 */
	Map<String, String> getWorkflowHtmlElements(ContentEntityObject entity, boolean publishedVersion);
}
