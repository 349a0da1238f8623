/*
 * Exposes REST endpoints under /blueprints that let a space administrator see which content
 * blueprints have a workflow attached and attach or detach workflow templates. getBlueprints lists
 * every enabled blueprint that has a default content template, pairing each with the space's
 * active production workflow for its label and with the workflow templates the space may use.
 * attach stores a chosen template as an active production workflow of the space, named after the
 * blueprint and labelled with the request's label. detach passes an existing production workflow
 * to the same activation call with false. Both endpoints re-run getSpaceBlueprints to find the
 * item they return, so the request's template key must match one in that list.
 */
package com.brineren.confluence.adhocworkflows.rest;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.labels.LabelParser;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.extensions.BlueprintModuleDescriptor;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.ModuleCompleteKey;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.adhocworkflows.rest.model.BlueprintTemplateItem;
import com.brineren.confluence.adhocworkflows.rest.model.BlueprintWorkflowCommand;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.users.UserSearchManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.DefaultApprovalRolesManager;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.esignatures.configuration.ESignaturesConfigurationManager;
import com.brineren.confluence.workflow.esignatures.service.ESignaturesService;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.workflow.WorkflowHandler;
import com.brineren.workflow.template.LinkedTemplateManager;
import com.brineren.workflow.template.WorkflowTemplateManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Path("/blueprints")
public class BlueprintsResources extends AbstractContentWorkflowResources {

	private static final Logger log = LoggerFactory
			.getLogger(BlueprintsResources.class);

	protected final LinkedTemplateManager linkedTemplateManager;
	/**
	 * Source of the enabled blueprint module descriptors.
	 */
	protected final PluginAccessor pluginAccessor;

	/**
	 * Container-created path: the superclass pulls its collaborators from the plugin container,
	 * then this class looks up its own two.
	 */
	@Inject
	public BlueprintsResources() {

		super();
		this.linkedTemplateManager = PluginContainerManager
				.getComponent(LinkedTemplateManager.class);
		this.pluginAccessor = PluginContainerManager
				.getComponent(PluginAccessor.class);

	}

	@Autowired
	public BlueprintsResources(
			@ComponentImport PageManager pageManager,
			@ComponentImport PermissionManager permissionManager,
			WorkflowPermissionManager workflowPermissionManager,
			@ComponentImport SpaceManager spaceManager,
			@ComponentImport SpacePermissionManager spacePermissionManager,
			@ComponentImport AccessModeService accessModeService,
			WorkflowsFeatureManager workflowsFeatureManager,
			WorkflowConfigurationManager workflowConfigurationManager,
			WorkflowHandler workflowHandler,
			UserSearchManager userSearchManager,
			@ComponentImport BootstrapManager bootstrapManager,
			@ComponentImport WikiStyleRenderer wikiStyleRenderer,
			InternalWorkflowParameterManager workflowParameterManager,
			AdhocWorkflowManager adhocWorkflowManager,
			WorkflowTemplateManager workflowTemplateManager,
			WorkflowAccessor workflowAccessor,
			WorkflowContainerManager workflowContainerManager,
			LinkedTemplateManager linkedTemplateManager,
			@ComponentImport PluginAccessor pluginAccessor,

			ESignaturesConfigurationManager eSignaturesConfigurationManager,
			ESignaturesService eSignaturesService,
			DefaultApprovalRolesManager defaultApprovalRolesManager,
			ComalaI18nBean comalaI18nBean) {

		super(pageManager, permissionManager, workflowPermissionManager,
				spaceManager, spacePermissionManager, accessModeService,
				workflowsFeatureManager, workflowConfigurationManager,
				workflowHandler, userSearchManager, bootstrapManager,
				wikiStyleRenderer, workflowParameterManager,
				adhocWorkflowManager, workflowTemplateManager,
				workflowAccessor, workflowContainerManager,
				eSignaturesConfigurationManager, eSignaturesService,
				defaultApprovalRolesManager, comalaI18nBean);

		this.linkedTemplateManager = linkedTemplateManager;
		this.pluginAccessor = pluginAccessor;
	}

	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/{spaceKey}")
	public Response getBlueprints(@PathParam("spaceKey") String spaceKey) {
		Space space = spaceManager.getSpace(spaceKey);
		if (space == null) { // wrong space even in case of user having no
								// permissions
			return Response.status(Status.BAD_REQUEST).build();
		}
		// Space administration is required, so users with only view or edit rights get 403.
		if (!permissionManager.hasPermission(
				AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER,
				space)) {
			return Response.status(Status.FORBIDDEN).build();
		}

		// An empty list is a valid 200 answer, which is what comes back when the space has no
		// available workflow templates.
		List<BlueprintTemplateItem> templates = getSpaceBlueprints(spaceKey);
		return Response.ok(templates).build();
	}

	/**
	 * Builds one item per enabled blueprint that has a default content template; the label used to
	 * look up a workflow is the blueprint's index key.
	 */
	private List<BlueprintTemplateItem> getSpaceBlueprints(String spaceKey) {
		List<BlueprintModuleDescriptor> blueprints = pluginAccessor
				.getEnabledModuleDescriptorsByClass(BlueprintModuleDescriptor.class);
		List<BlueprintTemplateItem> blueprintTemplates = new ArrayList<BlueprintTemplateItem>();

		List<Workflow> spaceWorkflows;
		// A blank key skips the production-workflow lookup and uses an empty list instead.
		if (!StringUtils.isNotBlank(spaceKey)) {
			spaceWorkflows = new ArrayList<Workflow>();
		} else {
			spaceWorkflows = workflowContainerManager
					.getAllProductionWorkflows(spaceKey);
		}
		// Available templates are fetched once, and the same list, with rendered descriptions, is
		// shared by every item.
		List<Workflow> availableWorkflows = getAvailableWorkflows(spaceKey);

		if (!availableWorkflows.isEmpty()) { // disallow attaching workflows when
												// no workflow template is
												// available in that space
			for (BlueprintModuleDescriptor blueprint : blueprints) {
				ModuleCompleteKey templateModuleKey = blueprint
						.getFirstContentTemplateKey();
				if (templateModuleKey == null) {
					// no default template exists in plugin descriptor
					continue;
				}
				String templateKey = templateModuleKey.toString();
				String label = blueprint.getIndexKey();
				Workflow workflow = getWorkflow(spaceWorkflows, label);
				// The attached workflow name is reported only when a workflow is found for the
				// label and is active; otherwise the item carries null.
				BlueprintTemplateItem item = new BlueprintTemplateItem(
						templateKey, blueprint.getCompleteKey(),
						blueprint.getName(), label,
						(workflow != null && workflow.isActive() ? workflow
								.getName() : null), availableWorkflows);
				blueprintTemplates.add(item);
			}
		}

		return blueprintTemplates;
	}

	@POST
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/{spaceKey}/attach")
	public Response attach(@PathParam("spaceKey") String spaceKey,
			BlueprintWorkflowCommand data) {
		Space space = spaceManager.getSpace(spaceKey);
		String workflowName = data.getWorkflow();
		String blueprintKey = data.getBlueprintKey();
		String templateKey = data.getTemplateKey();
		String label = data.getLabel();
		// A label that LabelParser cannot parse is rejected here because that label is later
		// parsed again and stored on the workflow.
		if (space == null || LabelParser.parse(label) == null) { // wrong space
																	// even in
																	// case of
																	// user
																	// having no
																	// permissions
			return Response.status(Status.BAD_REQUEST).build();
		}
		if (!permissionManager.hasPermission(
				AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER,
				space)) {
			return Response.status(Status.FORBIDDEN).build();
		}

		try {
			// The space's own template is used first; a null space key then looks for a global
			// template of that name, and only when neither exists is the answer 404.
			Workflow workflow = workflowContainerManager
					.getWorkflowTemplate(spaceKey, workflowName);
			if (workflow == null) {
				workflow = workflowContainerManager.getWorkflowTemplate(null,
						workflowName);
			}
			if (workflow == null)
				return Response.status(Status.NOT_FOUND).build();
			// Matches by template key against a freshly built list, so the template key of a
			// disabled blueprint, or any key when the space has no available templates, ends in
			// the 400 below.
			List<BlueprintTemplateItem> spaceBlueprintTemplates = getSpaceBlueprints(spaceKey);
			for (BlueprintTemplateItem blueprintTemplateItem : spaceBlueprintTemplates) {
				if (blueprintTemplateItem.getTemplateKey().equals(templateKey)) {
					// The workflow takes the blueprint's name with {, : and = removed, or the
					// template's own name when that leaves nothing; for example, a blueprint named
					// Plan: {Q1} becomes Plan Q1}.
					String safeWorkflowName = getSafeWikiBlueprintName(blueprintTemplateItem
							.getBlueprintName());
					if (!StringUtils.isNotBlank(safeWorkflowName)) {
						safeWorkflowName = workflow.getName();
					}
					// Replaces any labels on the workflow with the single parsed label.
					workflow.setLabels(Arrays.asList(LabelParser
							.parse(label).toLabel()));
					workflow.setName(safeWorkflowName);

					// The item was built before this activation, so its workflow name is set by
					// hand to report the new attachment.
					workflowContainerManager.setActiveProductionWorkflow(
							spaceKey, workflow, true);
					blueprintTemplateItem.setWorkflowName(safeWorkflowName
							.toString());

					return Response.ok(blueprintTemplateItem).build();
				}
			}
		} catch (WorkflowException e) {
			// Workflow storage errors are logged and answered with 500.
			log.error("", e);
			return Response.status(Status.INTERNAL_SERVER_ERROR).build();
		}
		return Response.status(Status.BAD_REQUEST).build();
	}

	/**
	 * Returns an empty string, never null, for null or blank input; otherwise only {, : and = are
	 * removed, so whitespace and all other text are kept.
	 */
	protected String getSafeWikiBlueprintName(String original) {
		if (StringUtils.isNotBlank(original)) {
			original = original.replaceAll("[{:=]", "");
		} else {
			original = "";
		}
		return original;
	}

	@POST
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/{spaceKey}/detach")
	public Response detach(@PathParam("spaceKey") String spaceKey,
			BlueprintWorkflowCommand data) {
		Space space = spaceManager.getSpace(spaceKey);
		String workflowName = data.getWorkflow();
		String templateKey = data.getTemplateKey();
		String label = data.getLabel();
		if (space == null || LabelParser.parse(label) == null) { // wrong space
																	// even in
																	// case of
																	// user
																	// having no
																	// permissions
			return Response.status(Status.BAD_REQUEST).build();
		}
		if (!permissionManager.hasPermission(
				AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER,
				space)) {
			return Response.status(Status.FORBIDDEN).build();
		}

		try {
			// Only a production workflow already in the space can be detached; an unknown name
			// gives 400.
			Workflow workflow = workflowContainerManager.getProductionWorkflow(
					spaceKey, workflowName);
			if (workflow == null) {
				return Response.status(Status.BAD_REQUEST).build();
			}
			// The workflow is passed to the activation call with false; its labels are not changed
			// here.
			workflowContainerManager.setActiveProductionWorkflow(spaceKey,
					workflow, false);

			// The list is rebuilt after the call, so the returned item reflects the state after
			// detaching.
			List<BlueprintTemplateItem> workflows = getSpaceBlueprints(spaceKey);
			for (BlueprintTemplateItem blueprintTemplateItem : workflows) {
				if (blueprintTemplateItem.getTemplateKey().equals(templateKey)) {
					return Response.ok(blueprintTemplateItem).build();
				}
			}
		} catch (WorkflowException e) {
			log.error("", e);
			return Response.status(Status.INTERNAL_SERVER_ERROR).build();
		}
		return Response.status(Status.BAD_REQUEST).build();
	}

	/**
	 * Fetches the templates the space may use and sets each one's rendered description to its wiki
	 * description converted to XHTML; the workflow objects are changed in place and then returned.
	 */
	private List<Workflow> getAvailableWorkflows(String spaceKey) {
		List<Workflow> workflows = workflowContainerManager
				.getAvailableWorkflowTemplates(spaceManager
						.getSpace(spaceKey));
		PageContext context = new PageContext();
		context.pushRenderMode(RenderMode.suppress(256L));
		for (Workflow workflow : workflows) {
			workflow.setRenderedDescription(wikiStyleRenderer
					.convertWikiToXHtml(context, workflow.getDescription()));
		}
		return workflows;
	}

}
