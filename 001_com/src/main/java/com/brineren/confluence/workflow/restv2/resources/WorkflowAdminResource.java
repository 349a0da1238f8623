/*
 * Exposes JSON REST endpoints for global workflows: fetching one by id, creating one, updating
 * one, restoring one from its backup, and listing workflows from a remote repository. Each
 * endpoint builds an anonymous RestCommand, puts its work in doExecute, and returns the result of
 * execute(). Create and update first validate the incoming RestWorkflow, then map it to a domain
 * Workflow and render that as macro markup for WorkflowService. Results are mapped back to REST
 * form. The services come either from Spring injection or from PluginContainerManager lookups in
 * the no-argument constructor.
 */
package com.brineren.confluence.workflow.restv2.resources;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.ipc.api.DefaultWorkflowTemplateManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;
import com.brineren.confluence.workflow.rest.model.RestRemoteWorkflowsRepository;
import com.brineren.confluence.workflow.restv2.accessor.MarkupValidationException;
import com.brineren.confluence.workflow.restv2.accessor.WorkflowMarkupManager;
import com.brineren.confluence.workflow.restv2.model.RestWorkflow;
import com.brineren.confluence.workflow.restv2.model.mappers.Mappers;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.model.Workflow;
import com.brineren.workflow.template.WorkflowTemplateManager;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * The class-level annotations apply to every endpoint below, including the ADMINISTER permission
 * marker and JSON for both request and response bodies.
 */
@WorkflowsAppRequired
@Path("/admin/workflows")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@PermissionRequired("ADMINISTER")
public class WorkflowAdminResource extends AbstractRestResource {

	private final WorkflowService workflowService;

	private final WorkflowTemplateManager workflowTemplateManager;

	private final WorkflowContainerManager workflowContainerManager;

	@Inject
	public WorkflowAdminResource() {
		this.workflowService = PluginContainerManager.getComponent(WorkflowService.class);
		this.workflowTemplateManager = PluginContainerManager.getComponent(WorkflowTemplateManager.class);
		this.workflowContainerManager = PluginContainerManager.getComponent(WorkflowContainerManager.class);
	}

	// Hands the shared collaborators to the superclass and keeps the three workflow services here,
	// using the bean qualified as "workflowTemplateManager" for templates.
	@Autowired
	public WorkflowAdminResource(
		@ComponentImport PermissionManager permissionManager,
		@ComponentImport SpaceManager spaceManager,
		@ComponentImport PageManager pageManager,
		WorkflowMarkupManager workflowMarkupManager,
		WorkflowsFeatureManager workflowsFeatureManager,
		WorkflowService workflowService,
		@Qualifier("workflowTemplateManager") WorkflowTemplateManager workflowTemplateManager,
		WorkflowContainerManager workflowContainerManager, ComalaI18nBean comalaI18nBean) {
		super(permissionManager, spaceManager, pageManager, workflowMarkupManager, workflowsFeatureManager, comalaI18nBean);
		this.workflowService = workflowService;
		this.workflowTemplateManager = workflowTemplateManager;
		this.workflowContainerManager = workflowContainerManager;
	}

	@GET
	@Path("/{workflowId}")
	public Response getGlobalWorkflow(@PathParam("workflowId") final String workflowId) {
		return new RestCommand() {
			@Override
			public Response doExecute() {
				// The cast requires the template manager to be a DefaultWorkflowTemplateManager;
				// any other implementation throws ClassCastException here.
				List<Workflow> globalWorkflows = ((DefaultWorkflowTemplateManager) workflowTemplateManager).getAllWorkflowTemplates();
				// A null list gives 204 No Content. Otherwise getSingleWorkflowResponse picks the
				// entry that matches workflowId.
				if (globalWorkflows == null) {
					return Response.noContent().build();
				}
				return getSingleWorkflowResponse(globalWorkflows, workflowId);
			}
		}.execute();
	}

	@PUT
	@Path("/{workflowId}")
	public Response updateWorkflow(
			@PathParam("workflowId") final String workflowId,
			final RestWorkflow jsonMarkup) {
		return new RestCommand() {
			@Override
			public Response doExecute() throws WorkflowException, MarkupValidationException {
				// Validation runs before mapping, so invalid markup throws
				// MarkupValidationException and nothing is saved.
				workflowMarkupManager.validateJsonMarkup(jsonMarkup);
				com.brineren.confluence.workflow.Workflow workflow = Mappers.workflowMapper.fromRest(jsonMarkup);
				String name = workflow.getName();
				String description = workflow.getDescription();
				// Name and description are passed separately, while the whole definition goes in
				// as macro markup.
				String markup = workflow.toMacro().toString();

				// The workflow to update is chosen by the path id, not by anything in the request
				// body.
				Workflow updatedWorkflow = workflowService.updateWorkflow(null, workflowId, name, description, null, markup, true, true, true);
				// The cast back to the Confluence Workflow type is needed by the mapper and fails
				// if the service returns another Workflow implementation.
				return Response.ok(Mappers.workflowMapper.toRest((com.brineren.confluence.workflow.Workflow) updatedWorkflow)).build();
			}
		}.execute();
	}

	@POST
	public Response createGlobalWorkflow(final RestWorkflow jsonMarkup) {
		return new RestCommand() {
			@Override
			public Response doExecute() throws WorkflowException, MarkupValidationException {

				workflowMarkupManager.validateJsonMarkup(jsonMarkup);
				com.brineren.confluence.workflow.Workflow workflow = Mappers.workflowMapper.fromRest(jsonMarkup);
				String markup = workflow.toMacro().toString();
				// Only the rendered markup is passed, so the new workflow's content comes entirely
				// from the macro text.
				Workflow newWorkflow = workflowService.addGlobalWorkflow(markup);
				return Response.ok(Mappers.workflowMapper.toRest((com.brineren.confluence.workflow.Workflow) newWorkflow)).build();
			}
		}.execute();
	}

	@PUT
	@Path("/restore-backup/{workflowId}")
	public Response restoreWorkflowBackup(@PathParam("workflowId") final String workflowId) {
		return new RestCommand() {
			@Override
			public Response doExecute() throws WorkflowException {
				Workflow updatedWorkflow = workflowService.restoreWorkflowBackup(null, workflowId);
				return Response.ok(Mappers.workflowMapper.toRest((com.brineren.confluence.workflow.Workflow) updatedWorkflow)).build();
			}
		}.execute();
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/repo")
	public Response loadRepositoryWorkflows(@QueryParam("categoryId") final String categoryId, @QueryParam("refresh") final String refresh) {
		return new RestCommand() {
			@Override
			public Response doExecute() {
				// parseBoolean is true only for "true" in any letter case. A missing refresh
				// parameter (null) or a value such as "yes" gives false.
				boolean reload = Boolean.parseBoolean(refresh);

				// categoryId is passed on unchanged and is null when the query parameter is
				// absent.
				RestRemoteWorkflowsRepository restRemoteWorkflowsRepository = workflowContainerManager.getRestRemoteWorkflows(reload, categoryId, null);

				return Response.ok().entity(restRemoteWorkflowsRepository).type(MediaType.APPLICATION_JSON).build();
			}
		}.execute();
	}
}
