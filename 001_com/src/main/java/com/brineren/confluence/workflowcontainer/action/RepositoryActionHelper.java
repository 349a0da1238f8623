/*
 * Backs the screens that list workflows from a remote repository and install one of them into
 * Confluence. It is a prototype-scoped Spring bean, so the container creates a new instance each
 * time it is requested, and the request values (category, workflowId, reload, spaceKey, section)
 * arrive through the setters. loadWorkflows declares the web resources and fetches the repository.
 * install reloads it, looks up the chosen workflow, renders its body into a Workflow and saves it
 * as a template or as the space's production workflow. Failures come back as the "error" outcome
 * with an HTML-escaped message.
 */
package com.brineren.confluence.workflowcontainer.action;

import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.brineren.confluence.webresource.compat.WebResourceManagerCompat;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.confluence.workflowcontainer.model.RemoteWorkflow;
import com.brineren.confluence.workflowcontainer.model.RemoteWorkflowsRepository;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class RepositoryActionHelper {

	private final static Logger log = LoggerFactory.getLogger(RepositoryActionHelper.class);

	private final WorkflowContainerManager workflowContainerManager;
	private final WikiStyleRenderer wikiStyleRenderer;
	private final WebResourceManagerCompat webResourceManagerCompat;

	/**
	 * Filled by loadWorkflows and null until that has run, so getRemoteWorkflows and install
	 * depend on that call.
	 */
	private RemoteWorkflowsRepository remoteWorkflows;

	private String category;
	private String workflowId;
	private String errorMessage;
	/**
	 * Passed unchanged to the manager's getRemoteWorkflows on every load, so it must be set before
	 * loadWorkflows or install runs.
	 */
	private boolean reload;
	private String spaceKey;
	private String section;

	@Autowired
	public RepositoryActionHelper(
			WorkflowContainerManager workflowContainerManager,
			@ComponentImport WikiStyleRenderer wikiStyleRenderer,
			WebResourceManagerCompat webResourceManagerCompat) {

		this.workflowContainerManager = workflowContainerManager;
		this.wikiStyleRenderer = wikiStyleRenderer;
		this.webResourceManagerCompat = webResourceManagerCompat;
	}

	/**
	 * Declares the jQuery and AJS resources the repository page needs, then replaces
	 * remoteWorkflows with the repository the manager returns for the current reload flag.
	 */
	public void loadWorkflows() {

		webResourceManagerCompat.requireResource("confluence.web.resources:jquery");
		webResourceManagerCompat.requireResource("confluence.web.resources:ajs");

		this.remoteWorkflows = workflowContainerManager.getRemoteWorkflows(reload);

	}

	/**
	 * Returns "success" or "error", and on error errorMessage holds the escaped reason. workflowId
	 * must be set before the call, and so must spaceKey and section for a space-level install.
	 */
	public String install() {

		// Re-initialize data
		this.loadWorkflows();

		RemoteWorkflow remoteWorkflow = remoteWorkflows.get(workflowId);

		if (remoteWorkflow == null) {
			// The id is escaped because getErrorMessage is marked HtmlSafe, so the page prints
			// this text as it stands.
			errorMessage = "Invalid workflow id " + StringEscapeUtils.escapeHtml4(workflowId);
			return "error";
		}

		try {

			// The repository entry's name and id overwrite whatever the rendered body carried, so
			// the installed workflow is keyed by its repository id.
			Workflow workflow = workflowContainerManager.renderWorkflow(remoteWorkflow.getBody());
			workflow.setName(remoteWorkflow.getName());
			workflow.setKey(remoteWorkflow.getId());

			// A blank spaceKey, or section "page", saves a template, and "space" saves the space's
			// production workflow. Any other section saves nothing and still reaches "success".
			if (StringUtils.isBlank(spaceKey) || section.equalsIgnoreCase("page")) {
				workflowContainerManager.saveWorkflowTemplate(spaceKey, workflow, false, null);
			} else if (section.equalsIgnoreCase("space")) {
				workflowContainerManager.saveProductionWorkflow(spaceKey, workflow, null);
			}

		} catch (Exception e) {
			// Any exception from rendering or saving becomes the error outcome, and its message is
			// escaped for the same HtmlSafe reason.
			errorMessage = StringEscapeUtils.escapeHtml4(e.getMessage());
			log.error("error " + e.getMessage());
			return "error";
		}

		return "success";

	}

	/**
	 * Converts wiki markup to XHTML in a page context for the current space with every render mode
	 * switched on, so all markup the renderer knows is processed.
	 */
	public String render(String body) {

		PageContext context = new PageContext(spaceKey);
		context.pushRenderMode(RenderMode.ALL);

		return wikiStyleRenderer.convertWikiToXHtml(context, body);

	}

	public RemoteWorkflowsRepository getRemoteWorkflows() {
		return remoteWorkflows;
	}

	public String getCategory() {
		return category;
	}

	@HtmlSafe
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setWorkflowId(String workflowId) {
		this.workflowId = workflowId;
	}

	public void setReload(boolean reload) {
		this.reload = reload;
	}

	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}

	public String getSpaceKey() {
		return spaceKey;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public String getSection() {
		return section;
	}

	public WebResourceManagerCompat getWebResourceManagerCompat() {
		return webResourceManagerCompat;
	}

}
