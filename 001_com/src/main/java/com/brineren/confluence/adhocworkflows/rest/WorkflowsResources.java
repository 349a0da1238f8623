/*
 * Serves the REST endpoints under /workflow that back the workflow UI: create instructions for a
 * space, a page's states, templates and actions, attaching a workflow to a page, a plain-text
 * diagnostics dump, user lookup and custom theme HTML. Page-scoped handlers run inside anonymous
 * WorkflowCommand instances, whose doInCommand receives the AbstractPage for the path id. The
 * space and user handlers look up their data directly. Adding a workflow always ends in
 * WorkflowService.loadWorkflow with markup text, taken from the space default, from ad hoc markup
 * built from state names, or from a template matched by name hash.
 */
package com.brineren.confluence.adhocworkflows.rest;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelParser;
import com.atlassian.confluence.labels.ParsedLabelName;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.extensions.BlueprintModuleDescriptor;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.adhocworkflows.rest.model.JsonStates;
import com.brineren.confluence.adhocworkflows.rest.model.RenderedInstructions;
import com.brineren.confluence.adhocworkflows.rest.model.Templates;
import com.brineren.confluence.adhocworkflows.rest.model.User;
import com.brineren.confluence.adhocworkflows.rest.model.WorkflowAction;
import com.brineren.confluence.adhocworkflows.rest.model.WorkflowRequest;
import com.brineren.confluence.adhocworkflows.rest.permissions.EditPagePermissionRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.ViewPagePermissionRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.ViewWorkflowPermissionRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowVisibilityPermissionsRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsLiteAppRequired;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.brineren.confluence.workflow.DefaultApprovalRolesManager;
import com.brineren.confluence.workflow.esignatures.service.ESignaturesService;
import com.brineren.confluence.workflow.esignatures.configuration.ESignaturesConfigurationManager;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.license.PluginLicenseStatus;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.users.UserSearchManager;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.model.Instructions;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.workflow.StateService;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.WorkflowHandler;
import com.brineren.workflow.WorkflowService;
import com.brineren.workflow.model.State;
import com.brineren.workflow.template.WorkflowTemplateManager;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.springframework.beans.factory.annotation.Qualifier;

@Path("/workflow")
public class WorkflowsResources extends AbstractContentWorkflowResources {

  protected final PluginAccessor pluginAccessor;
  protected final StateService stateService;
  protected final WorkflowService workflowService;
  protected final ContentPropertyManager contentPropertyManager;
  /**
   * The bean qualified as adhocWorkflowsLicenseManager. getActions uses it to decide between 200
   * and 400, and the debug dump uses it for the license status text.
   */
  protected final AdhocWorkflowsLicenseManager licenseManager;

  /**
   * Used as the workflow name in markup built by makeAdhocWorkflowMarkup, so that markup always
   * opens with "{workflow:name=Custom States Workflow}".
   */
  public static final String CUSTOM_STATES_WORKFLOWS_NAME = "Custom States Workflow";

  public WorkflowsResources(PageManager pageManager, PermissionManager permissionManager, WorkflowPermissionManager workflowPermissionManager,
                            SpaceManager spaceManager, SpacePermissionManager spacePermissionManager,
                            AccessModeService accessModeService, WorkflowsFeatureManager workflowsFeatureManager,
                            WorkflowConfigurationManager workflowConfigurationManager,
                            WorkflowHandler workflowHandler, UserSearchManager userSearchManager, BootstrapManager bootstrapManager,
                            WikiStyleRenderer wikiStyleRenderer,
                            InternalWorkflowParameterManager workflowParameterManager,
                            AdhocWorkflowManager adhocWorkflowManager, WorkflowTemplateManager workflowTemplateManager,
                            WorkflowAccessor workflowAccessor, WorkflowContainerManager workflowContainerManager,
                            PluginAccessor pluginAccessor,
                            StateService stateService, WorkflowService workflowService, ContentPropertyManager contentPropertyManager,
                            @Qualifier("adhocWorkflowsLicenseManager") AdhocWorkflowsLicenseManager licenseManager,
                            ESignaturesConfigurationManager eSignaturesConfigurationManager, ESignaturesService eSignaturesService,
                            DefaultApprovalRolesManager defaultApprovalRolesManager, ComalaI18nBean comalaI18nBean) {
    // Most dependencies go to the superclass. Members used below but not declared here, such as
    // spaceManager, wikiStyleRenderer and workflowAccessor, are inherited.
    super(pageManager, permissionManager, workflowPermissionManager, spaceManager, spacePermissionManager,
    accessModeService, workflowsFeatureManager, workflowConfigurationManager, workflowHandler, userSearchManager, bootstrapManager,
    wikiStyleRenderer, workflowParameterManager, adhocWorkflowManager, workflowTemplateManager, workflowAccessor,
    workflowContainerManager, eSignaturesConfigurationManager, eSignaturesService, defaultApprovalRolesManager, comalaI18nBean);
    this.pluginAccessor = pluginAccessor;
    this.stateService = stateService;
    this.workflowService = workflowService;
    this.contentPropertyManager = contentPropertyManager;
    this.licenseManager = licenseManager;
  }

  @WorkflowsAppRequired
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/{spaceKey}/instructions/create")
  public Response instructions(@PathParam("spaceKey") final String spaceKey,
                               @QueryParam("blueprintKey") String blueprintKey, @QueryParam("label") String label) {

    final Space space = spaceManager.getSpace(spaceKey);
    // A missing space and a space the current user cannot view both return 404, so callers cannot
    // tell the two cases apart.
    if (space == null || !spacePermissionManager.hasPermission(SpacePermission.VIEWSPACE_PERMISSION, space, AuthenticatedUserThreadLocal.get())){
      return Response.status(Status.NOT_FOUND).build();
    }
    // The edit-and-create check runs only once the space is known to be visible, and a failure
    // gives 403.
    if (!canEditAndCreate(space)) {
      return Response.status(Status.FORBIDDEN).build();
    }

    Instructions instructions = null;
    List<Label> labels = null;

    // An explicit label parameter takes precedence over blueprintKey. If neither is set, labels
    // stays null, and getActiveSpaceWorkflows receives that null.
    if (TextUtils.stringSet(label)) {
      labels = parseLabels(label);
    } else if (TextUtils.stringSet(blueprintKey)) {
      // The blueprint's index key is used as the label text. An unknown blueprint key yields null,
      // which parseLabels turns into an empty list rather than null.
      labels = parseLabels(getBlueprintLabel(blueprintKey));
    }

    final List<Workflow> spaceWorkflows = workflowAccessor.getActiveSpaceWorkflows(spaceKey, labels);
    // The first workflow, in the order the accessor returns them, that has create instructions
    // wins; later ones are ignored.
    for (final Workflow workflow : spaceWorkflows) {
      if (workflow.getCreateInstructions() != null) {
        instructions = workflow.getCreateInstructions();
        break;
      }
    }
    if (instructions == null) {
      // Returns 204 when no active workflow supplies create instructions, including when the
      // workflow list is empty.
      return Response.status(Status.NO_CONTENT).build();
    }
    return Response.ok(renderInstructions(instructions)).build();
  }

  /**
   * Splits on runs of whitespace, so "draft   review" gives two tokens. Tokens for which
   * LabelParser.parse returns null are dropped. Null or unset input returns an empty, mutable
   * list.
   */
  private List<Label> parseLabels(final String labels) {
    List<Label> labelsList = new ArrayList<Label>();
    if (TextUtils.stringSet(labels)) {
      for (final String label : labels.split("\\s+")) {
        final ParsedLabelName parsedLabel = LabelParser.parse(label);
        if (parsedLabel != null) {
          labelsList.add(parsedLabel.toLabel());
        }
      }
    }
    return labelsList;
  }

  /**
   * Gets the indexKey of the blueprint.
   *
   * @param  key The complete key of the blueprint
   * @return      The indexKey of the blueprint
   */
  private String getBlueprintLabel(final String key) {
    // Only enabled blueprint modules are scanned, and the complete key must match exactly. If none
    // matches, the method returns null.
    List<BlueprintModuleDescriptor> blueprints = pluginAccessor.getEnabledModuleDescriptorsByClass(BlueprintModuleDescriptor.class);
    for(BlueprintModuleDescriptor blueprint : blueprints) {
      if(blueprint.getCompleteKey().equals(key)) {
        return blueprint.getIndexKey();
      }
    }
    return null;
  }

  private RenderedInstructions renderInstructions(final Instructions instructions) {
    // A new, unsaved Page serves only to supply a PageContext for the renderer; the instructions
    // are not tied to any stored page.
    final PageContext pageContext = new Page().toPageContext();
    // The render mode is pushed onto this context before conversion, so convertWikiToXHtml applies
    // it to the instruction body.
    pageContext.pushRenderMode(RenderMode.suppress(256L));
    final String body = wikiStyleRenderer.convertWikiToXHtml(pageContext, instructions.getBody());
    // The title passes through unchanged, the body becomes the rendered XHTML, and the style enum
    // is sent as its toString text.
    return new RenderedInstructions(instructions.getTitle(), body, instructions.getStyle().toString());
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @ViewPagePermissionRequired
  @WorkflowsAppRequired
  @Path("/{pageId}/templates")
  @Deprecated
  @WorkflowsLiteAppRequired
  public Response getTemplates(@PathParam("pageId") final long pageId) {
    // This deprecated endpoint carries both the full-app and the lite-app annotations. It returns
    // whatever the inherited getTemplates(page) builds.
    return new WorkflowCommand() {
      @Override
      public Response doInCommand(final AbstractPage page) throws WorkflowException {
        final Templates templates = getTemplates(page);
        return Response.ok(templates).build();
      }
    }.execute(pageId);
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @WorkflowVisibilityPermissionsRequired
  @Path("/{pageId}/states")
  public Response getStates(@PathParam("pageId") final long pageId) {
    return new WorkflowCommand() {
      @Override
      public Response doInCommand(final AbstractPage page) throws WorkflowException {
        // Returns the states exactly as StateService lists them, wrapped in JsonStates for JSON
        // serialization.
        List<? extends State> states = stateService.getStates(page);
        final JsonStates statesRest = new JsonStates(states);
        return Response.ok(statesRest).build();
      }
    }.execute(pageId);
  }

  @POST
  @EditPagePermissionRequired
  @WorkflowsAppRequired
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/{pageId}/add")
  @WorkflowsLiteAppRequired
  public Response addWorkflow(@PathParam("pageId") final long pageId,
                              @QueryParam("default") final boolean defaultWorkflow, final WorkflowRequest worklowRequest) {
    return new WorkflowCommand() {
      @Override
      public Response doInCommand(final AbstractPage page) throws WorkflowException {
        // The default query flag wins over the body. When it is true, worklowRequest is never
        // read, and the space's default approval workflow markup is loaded.
        if (defaultWorkflow) {
          workflowService.loadWorkflow(page, workflowHandler.getDefaultApprovalWorkflowMarkup(page.getSpaceKey()));
          return getStatus(page, false);
        }
        // A workflowId of 0 selects the ad hoc path, which builds markup from the state names in
        // the request.
        if (worklowRequest.getWorkflowId() == 0) {
          workflowService.loadWorkflow(page, makeAdhocWorkflowMarkup(worklowRequest.getStateNames()));
          return getStatus(page, false);
        }
        List<com.brineren.workflow.model.Workflow> templates = getWorkflowTemplates(page);
        for (com.brineren.workflow.model.Workflow workflow : templates) {
          // Template ids are the String hashCode of the template name, so a client must send
          // name.hashCode(). If two template names share a hash, the first in list order is
          // loaded.
          if (worklowRequest.getWorkflowId() == workflow.getName().hashCode()) {
            workflowService.loadWorkflow(page, workflow.getWorkflowMarkup());
            return getStatus(page, false);
          }
        }
        // If no template matches, the response is 304 Not Modified and nothing is loaded onto the
        // page.
        return Response.notModified().build();
      }

    }.execute(pageId);
  }


  @GET
  @EditPagePermissionRequired
  @Produces(MediaType.TEXT_PLAIN)
  @Path("/{pageId}/debug")
  public Response getPageDebugInfo(@PathParam("pageId") final long pageId) {
    return new WorkflowCommand() {
      @Override
      public Response doInCommand(final AbstractPage page) throws WorkflowException {
        String debugsString = "";

        // Each stored property is appended under its own heading. A missing property appears as
        // the text "null", because Java string concatenation renders null that way.
        debugsString = "Latest State XML\n";
        debugsString += contentPropertyManager.getTextProperty(page, "com.brineren.states.latest");
        debugsString += "\n\nStates XML\n";
        debugsString += contentPropertyManager.getTextProperty(page, "com.brineren.states");

        debugsString += "\n\nApproval Checks XML\n";
        debugsString += contentPropertyManager.getTextProperty(page, "com.brineren.workflow.approvals");

        debugsString += "\n\nLatest Approval Check XML\n";
        debugsString += contentPropertyManager.getTextProperty(page, "com.brineren.workflow.approvals.latest");

        debugsString += "\n\nFinal Approval Check Id\n";
        // The approval key is read with getStringProperty, unlike the XML blocks above, which are
        // read with getTextProperty.
        debugsString += contentPropertyManager.getStringProperty(page, "com.brineren.workflow.approvals.key");

        final PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
        // Section headings say "Workflow" or "Approval" depending on isWorkflowsApp, for example
        // "Active Workflows" or "Active Approvals".
        String appName = workflowsFeatureManager.isWorkflowsApp() ? "Workflow" : "Approval";
        if (pageWorkflows != null) {
          final List<Workflow> workflows = pageWorkflows.getWorkflows();

          debugsString += "\n\nActive "+appName+"s\n";
          // The workflows are listed twice: first one summary line each, with labels and
          // invertLabels, then below each name with its full markup.
          for (final Workflow workflow : workflows) {
            debugsString += workflow.getName()+" |  Labels: "+workflow.getLabelNames()+" invertLabels: "+workflow.isInvertLabels()+"\n";
          }

          debugsString += "\n\n"+appName+" Markup\n";
          for (final Workflow workflow : workflows) {
            debugsString += workflow.getName() +"\n";
            debugsString += workflow.getWorkflowMarkup() +"\n\n";
          }
          // Suggested contributors are added only when the page has workflows; the else branch
          // writes just the "No Active" heading.
          debugsString += "Suggested Contributors: ["+userSearchManager.getContributors(page, true).toString()+"]\n\n";
        } else {
          debugsString += "\n\nNo Active " +appName+"s\n\n";
        }
        debugsString += "Plugin and License info\n";
        // The plugin name and version come from the enabled plugin registered under the feature
        // manager's plugin key.
        Plugin plugin = pluginAccessor.getEnabledPlugin(workflowsFeatureManager.getPluginKey());
        debugsString += plugin.getName()+" "+plugin.getPluginInformation().getVersion()+"\n";
        PluginLicenseStatus status  = licenseManager.getLicenseStatus();
        // The license message and the status name are appended only when their text is set, so
        // empty values add no blank lines.
        if (TextUtils.stringSet(status.getMessageHtml())) {
          debugsString += status.getMessageHtml()+"\n";
        }
        if (TextUtils.stringSet(status.getStatus().name())) {
          debugsString += status.getStatus().name()+"\n";
        }

        return Response.ok(debugsString).build();
      }
    }.execute(pageId);
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @ViewPagePermissionRequired
  @Path("/{pageId}/actions")
  public Response getActions(@PathParam("pageId") final long pageId, @QueryParam("admin") final boolean admin, @QueryParam("publishedView") final boolean publishedView) {

    return new WorkflowCommand() {
      @Override
      public Response doInCommand(final AbstractPage page) throws WorkflowException {

        // The action is built before the license check. Unlicensed callers still receive it, with
        // the license message HTML attached and status 400 instead of 200.
        final WorkflowAction workflowAction = makeWorkflowAction(page, admin, false, publishedView);
        if(licenseManager.isLicensed()){
          return Response.ok(workflowAction).build();
        } else {
          workflowAction.setMessageHtml(licenseManager.getLicenseStatus().getMessageHtml());
          return Response.status(Status.BAD_REQUEST).entity(workflowAction).build();
        }
      }
    }.execute(pageId);
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/userdetails")
  public Response getUserDetails(@QueryParam("username") String username) {
    // Returns 204 rather than 404 when makeUser gives null for the username.
    User user = userSearchManager.makeUser(username);
    if (user != null) {
      return Response.ok(user).build();
    }
    return Response.status(Status.NO_CONTENT).build();
  }

  @GET
  @ViewWorkflowPermissionRequired
  @Produces(MediaType.TEXT_HTML)
  @Path("/{pageId}/customthemehtml")
  public Response getCustomThemeWorkflowHtml(@PathParam("pageId") final long pageId) {
    return new WorkflowCommand() {
      @Override
      public Response doInCommand(final AbstractPage page) throws WorkflowException {
        // The service's HTML string is returned as is, with the text/html media type.
        String html = workflowService.getCustomThemeWorkflowHtml(page);
        return Response.ok(html).build();
      }
    }.execute(pageId);
  }

  /**
   * For states "Draft" and "Re|view" returned by splitAndTrim, the result is
   * "{workflow:name=Custom States
   * Workflow}\n{state:Draft|taskable=true}{state}\n{state:Review|taskable=true}{state}\n\n{workflow}".
   */
  private String makeAdhocWorkflowMarkup(final String stateNames) {
    String[] states = MiscUtils.splitAndTrim(stateNames);
    final StringBuilder workflow = new StringBuilder("{workflow:name=").append(CUSTOM_STATES_WORKFLOWS_NAME).append("}\n");

    for (final String state : states) {
      // Strips braces, pipe, equals sign, backslash, carriage return and newline from each state
      // name. These are the delimiters of the markup being built, so a name containing them would
      // change the macro structure.
      workflow.append("{state:").append(state.replaceAll("[{}|=\\\\\\r\\n]", "")).append("|taskable=true}{state}\n");
    }
    return workflow.append("\n{workflow}").toString();
  }
}
