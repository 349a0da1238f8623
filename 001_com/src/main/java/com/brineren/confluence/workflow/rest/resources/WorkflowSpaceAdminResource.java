/*
 * Serves space-administration REST endpoints under /workflows/{spaceKey}. They cover space
 * workflows, page workflow templates, space workflow parameters, and the cleanup or consolidation
 * of workflows applied directly to pages. Each endpoint wraps its work in an anonymous RestCommand
 * built with the space key and returns the Response of execute(), which is produced by doExecute.
 * Most changing endpoints do not return the changed item. They call a listing endpoint again,
 * either getSpaceWorkflows or getPageTemplates, so the client gets the refreshed list. The two
 * page-workflow launch endpoints start long-running tasks and return a link to follow their
 * progress.
 */
package com.brineren.confluence.workflow.rest.resources;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.PageWorkflowsConsolidationManager;
import com.brineren.confluence.adhoc.dao.AdhocWorkflowDao;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.Workflow.WorkflowType;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.confluence.workflow.model.AppliedPageWorkflow;
import com.brineren.confluence.workflow.pageworkflows.PageWorkflowsService;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;
import com.brineren.confluence.workflow.rest.model.RestLongRunningTaskInfo;
import com.brineren.confluence.workflow.rest.model.RestPageWorkflowRequest;
import com.brineren.confluence.workflow.rest.model.RestPageWorkflowResponse;
import com.brineren.confluence.workflow.rest.model.RestWorkflowParam;
import com.brineren.confluence.workflow.rest.model.RestWorkflowParamTranslator;
import com.brineren.workflow.model.Workflow;
import com.brineren.workflow.model.WorkflowParameter;
import com.brineren.workflow.template.WorkflowTemplateManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Every endpoint is annotated with PermissionRequired("ADMINISTER") and builds its RestCommand
 * from the path's space key. New endpoints should keep that pattern so they match the others.
 */
@WorkflowsAppRequired
@Path("/workflows")
@Produces(value= MediaType.APPLICATION_JSON)
public class WorkflowSpaceAdminResource extends AbstractAdminRestResource {

    private static final Logger log = LoggerFactory.getLogger(WorkflowSpaceAdminResource.class);

    /**
     * Each of these five fields is set by whichever constructor builds the resource. The
     * superclass fields, such as spaceManager and workflowTemplateManager, are handled separately.
     */
    private final InternalWorkflowParameterManager workflowParameterManager;
    private final WorkflowService workflowService;
    private final PageWorkflowsService pageWorkflowsService;
    private final GlobalSettingsManager globalSettingsManager;
    /**
     * Launches the background remove and consolidate jobs and hands back the LongRunningTaskId
     * that buildRestResponse turns into a link.
     */
    private final PageWorkflowsConsolidationManager pageWorkflowsConsolidationManager;

    /**
     * Looks up each of this class's five collaborators through PluginContainerManager instead of
     * receiving them. The superclass is built through its implicit no-argument constructor, so
     * only the Spring constructor passes it the permission, space, template, DAO, feature and page
     * managers.
     */
    @Inject
    public WorkflowSpaceAdminResource()
    {
        this.pageWorkflowsConsolidationManager = PluginContainerManager.getComponent(PageWorkflowsConsolidationManager.class);
        this.globalSettingsManager = PluginContainerManager.getComponent(GlobalSettingsManager.class);
        this.workflowParameterManager = PluginContainerManager.getComponent(InternalWorkflowParameterManager.class);
        this.workflowService = PluginContainerManager.getComponent(WorkflowService.class);
        this.pageWorkflowsService = PluginContainerManager.getComponent(PageWorkflowsService.class);
    }

    /**
     * Spring entry point. It passes the shared managers up to the superclass and keeps the
     * workflow-specific services here. addPageTemplateMarkup later uses the inherited spaceManager
     * and workflowTemplateManager directly.
     */
    @Autowired
    public WorkflowSpaceAdminResource(
                                WorkflowService workflowService,
                                PageWorkflowsService pageWorkflowService,
                                @ComponentImport PermissionManager permissionManager,
                                @ComponentImport SpaceManager spaceManager,
                                @Qualifier("workflowTemplateManager") WorkflowTemplateManager workflowTemplateManager,
                                AdhocWorkflowDao adhocWorkflowDao,
                                WorkflowsFeatureManager workflowsFeatureManager,
                                @ComponentImport PageManager pageManager,
                                InternalWorkflowParameterManager workflowParameterManager,
                                GlobalSettingsManager globalSettingsManager,
                                PageWorkflowsConsolidationManager pageWorkflowsConsolidationManager)
    {
        // Superclass arguments come first: permissionManager, spaceManager,
        // workflowTemplateManager, adhocWorkflowDao, workflowsFeatureManager, pageManager.
        // Reordering them here must match the superclass signature.
        super(permissionManager, spaceManager,workflowTemplateManager,adhocWorkflowDao,workflowsFeatureManager,pageManager);
        this.workflowParameterManager = workflowParameterManager;
        this.workflowService = workflowService;
        this.pageWorkflowsService = pageWorkflowService;
        this.globalSettingsManager = globalSettingsManager;
        this.pageWorkflowsConsolidationManager = pageWorkflowsConsolidationManager;
    }

    @GET
    @Path("/{spaceKey}")
    @PermissionRequired("ADMINISTER")
    public Response getSpaceWorkflows(final @PathParam("spaceKey") String spaceKey) {
        // Besides serving GET, this method is the response that activate, deactivate, copy, add
        // and some update and delete calls return. Those calls therefore run a second RestCommand
        // for the same space.
        return new RestCommand(spaceKey ){
            @Override
            public Response doExecute() {
                List<Workflow> spaceWorkflows = workflowService.getWorkflows(spaceKey);
                return Response.ok().entity(buildRestWorkflowList(spaceWorkflows)).build();
            }
        }.execute();
    }

    @GET
    @Path("/{spaceKey}/{workflowId}")
    @PermissionRequired("ADMINISTER")
    public Response getWorkflow(final @PathParam("spaceKey") String spaceKey,
                                final @PathParam("workflowId") String workflowId) {
        return new RestCommand(spaceKey ){
            @Override
            public Response doExecute() {
                try {
                    // A missing workflow gives 204 No Content rather than 404. A WorkflowException
                    // gives 400.
                    Workflow workflow = workflowService.getWorkflow(spaceKey, workflowId);
                    if (workflow != null) {
                        // Adjusts the fetched workflow before buildRestWorkflow reads it. The
                        // serialized view therefore reflects the adjusted structure, so this call
                        // must stay ahead of the build.
                        moveReadAckMacroOutsideState(workflow);
                        return Response.ok().entity(buildRestWorkflow(workflow)).build();
                    } else {
                        return Response.noContent().build();
                    }
                } catch (WorkflowException e) {
                    // The exception text is HTML-escaped before it goes into the body. For
                    // example, a message containing "<b>" is sent as "&lt;b&gt;", so a client that
                    // renders it cannot have markup injected.
                    return Response.status(Response.Status.BAD_REQUEST).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
                }
            }
        }.execute();
    }

    @GET
    @Path("/{spaceKey}/available")
    @PermissionRequired("ADMINISTER")
    public Response getAvailableWorkflows(final @PathParam("spaceKey") String spaceKey) {
        return new RestCommand(spaceKey ){
            @Override
            public Response doExecute() {
                // Lists the templates the space could adopt, as opposed to getSpaceWorkflows,
                // which lists the workflows the space already has.
                List<Workflow> spaceWorkflows = workflowService.getAvailableWorkflowsTemplates(spaceKey);
                return Response.ok().entity(buildRestWorkflowList(spaceWorkflows)).build();
            }
        }.execute();
    }

    @GET
    @Path("/{spaceKey}/pagetemplates")
    @PermissionRequired("ADMINISTER")
    public Response getPageTemplates(final @PathParam("spaceKey") String spaceKey) {
        return new RestCommand(spaceKey ) {
            @Override
            public Response doExecute() {
                // Page workflow templates for the space. This list is the response for hide, show,
                // addPageTemplateMarkup, and for update and delete when the workflow is a
                // SPACE_TEMPLATE.
                List<Workflow> pageWorkflows = workflowService.getPageWorkflowTemplates(spaceKey);
                return Response.ok().entity(buildRestWorkflowList(pageWorkflows)).build();
            }
        }.execute();
    }

    @POST
    @Path("/{spaceKey}/{workflowId}/activate")
    @PermissionRequired("ADMINISTER")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response activateWorkflow (
            final @PathParam("spaceKey") String spaceKey,
            final @PathParam("workflowId") String workflowId,
            final @QueryParam("label") String label) {
        return new RestCommand(spaceKey ){
            @Override
            public Response doExecute() {
                try {
                    // On a WorkflowException the method returns 400 straight away. The refreshed
                    // space list is built only after activation succeeds.
                    workflowService.activateWorkflow(spaceKey, workflowId);
                } catch (WorkflowException e) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
                }
                return getSpaceWorkflows(spaceKey);
            }
        }.execute();
    }

    @POST
    @Path("/{spaceKey}/{workflowId}/deactivate")
    @PermissionRequired("ADMINISTER")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response deactivateWorkflow (
            final @PathParam("spaceKey") String spaceKey,
            final @PathParam("workflowId") String workflowId) {
        return new RestCommand(spaceKey ){
            @Override
            public Response doExecute() {
                // Unlike activate, no WorkflowException is caught here, so any failure is left to
                // the RestCommand wrapper.
                workflowService.deactivateWorkflow(spaceKey, workflowId);
                return getSpaceWorkflows(spaceKey);
            }
        }.execute();
    }

    @POST
    @Path("/{spaceKey}/{workflowId}/hide")
    @PermissionRequired("ADMINISTER")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response hideWorkflow (
            final @PathParam("spaceKey") String spaceKey,
            final @PathParam("workflowId") String workflowId) {
        return new RestCommand(spaceKey ){
            @Override
            public Response doExecute() {
                // Hiding applies to templates, so the response is the page template list rather
                // than the space workflow list.
                workflowService.hideWorkflowTemplate(spaceKey, workflowId);
                return getPageTemplates(spaceKey);
            }
        }.execute();
    }

    @POST
    @Path("/{spaceKey}/{workflowId}/show")
    @PermissionRequired("ADMINISTER")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response showWorkflow (
            final @PathParam("spaceKey") String spaceKey,
            final @PathParam("workflowId") String workflowId) {
        return new RestCommand(spaceKey ){
            @Override
            public Response doExecute() {
                // Mirror of hideWorkflow: the template is shown again and the page template list
                // is returned.
                workflowService.showWorkflowTemplate(spaceKey, workflowId);
                return getPageTemplates(spaceKey);
            }
        }.execute();
    }

    @POST
    @Path("/{spaceKey}/{workflowId}/copy")
    @PermissionRequired("ADMINISTER")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response copyWorkflow (
            final @PathParam("spaceKey") String spaceKey,
            final @PathParam("workflowId") String workflowId,
            final @QueryParam("active") boolean active) {
        // A missing "active" query parameter binds to false for this primitive boolean, so the
        // copy is made inactive unless the client asks otherwise.
        return new RestCommand(spaceKey ){
            @Override
            public Response doExecute() {
                try {
                    workflowService.copyWorkflowToSpace(spaceKey, workflowId, active);
                    return getSpaceWorkflows(spaceKey);
                } catch (com.brineren.workflow.WorkflowException e) {
                    log.error(e.getMessage(), e);
                    return Response.serverError().build();
                }
            }
        }.execute();
    }

    @PUT
    @Path("/{spaceKey}/{workflowId}")
    @PermissionRequired("ADMINISTER")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response updateWorkflow (
            final @PathParam("spaceKey") String spaceKey,
            final @PathParam("workflowId") String workflowId,
            final Map<String,Object> updateJson){
        return new RestCommand(spaceKey ){
            @Override
            public Response doExecute() {
                try {
                    // Fields are read from the untyped JSON map. A missing key yields null, which
                    // is passed through as is. A non-string value, such as a number for "name",
                    // throws ClassCastException and becomes a 400.
                    String handle = workflowId;
                    String name = (String) updateJson.get("name");
                    String label = (String) updateJson.get("label");
                    String description = (String) updateJson.get("description");
                    String markup = (String) updateJson.get("markup");
                    // Argument order is name, description, label, markup, even though the map is
                    // read as name, label, description. The final false is passed on every update
                    // from this endpoint.
                    Workflow w = workflowService.updateWorkflow(spaceKey, handle, name, description, label, markup, false);
                    // The returned workflow's type decides which list the client sees.
                    // SPACE_TEMPLATE gives the page templates; any other type gives the space
                    // workflows. If the result is not the confluence Workflow subtype, the cast
                    // fails and the ClassCastException handler below answers 400.
                    WorkflowType workflowType = ((com.brineren.confluence.workflow.Workflow) w).getType();
                    if (WorkflowType.SPACE_TEMPLATE == workflowType) {
                        return getPageTemplates(spaceKey);
                    } else {
                        return getSpaceWorkflows(spaceKey);
                    }
                } catch (com.brineren.workflow.WorkflowException e){
                    // Update errors are passed through convertXHtmlToJson before being sent as a
                    // 400 body. Other endpoints here escape the message with escapeHtml4 instead.
                    String errorAsJson = convertXHtmlToJson(e.getMessage());
                    return Response.status(Response.Status.BAD_REQUEST).entity(errorAsJson).build();
                } catch (ClassCastException e) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
                }
            }
        }.execute();
    }

    @POST
    @Path("/{spaceKey}/")
    @PermissionRequired("ADMINISTER")
    public Response addSpaceWorkflow (
            final @PathParam("spaceKey") String spaceKey,
            final Map<String,Object> updateJson) {
        return new RestCommand(spaceKey ){
            @Override
            public Response doExecute() {
                try {
                    // Blank markup, such as "" or "   ", adds nothing and still returns 200 with
                    // the current space workflows. The client cannot tell that case from a
                    // successful add.
                    String markup = (String) updateJson.get("markup");
                    if (StringUtils.isNotBlank(markup)) {
                        try {
                            workflowService.addSpaceWorkflow(spaceKey, markup);

                        } catch (com.brineren.workflow.WorkflowException e) {
                            // Add failures go to handleException rather than a fixed 400 like most
                            // other endpoints in this class.
                            return handleException(e);
                        }
                    }
                    return getSpaceWorkflows(spaceKey);
                } catch (ClassCastException e) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
                }
            }
        }.execute();
    }

    @POST
    @Path("/{spaceKey}/pagetemplate")
    @PermissionRequired("ADMINISTER")
    public Response addPageTemplateMarkup (
            final @PathParam("spaceKey") String spaceKey,
            final Map<String,Object> updateJson) {
        return new RestCommand(spaceKey ){
            @Override
            public Response doExecute() {
                try {
                    String markup = (String) updateJson.get("markup");
                    if (StringUtils.isNotBlank(markup)) {
                        try {
                            // Bypasses workflowService and uses the inherited template manager and
                            // space manager. The space is looked up by key first and the markup is
                            // added to that space's templates.
                            workflowTemplateManager.addWorkflowTemplate(spaceManager.getSpace(spaceKey), markup);

                        } catch (com.brineren.workflow.WorkflowException e) {
                            return Response.status(Response.Status.BAD_REQUEST).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
                        }
                    }
                    // As in addSpaceWorkflow, blank markup skips the add and the page template
                    // list is returned unchanged.
                    return getPageTemplates(spaceKey);
                } catch (ClassCastException e) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
                }
            }
        }.execute();
    }

    @DELETE
    @Path("/{spaceKey}/{workflowId}")
    @PermissionRequired("ADMINISTER")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response deleteWorkflow(
            final @PathParam("spaceKey") String spaceKey,
            final @PathParam("workflowId") String workflowId) {
        return new RestCommand(spaceKey ){
            @Override
            public Response doExecute() {
                // deleteWorkflow returns the removed workflow, and its type then picks which list
                // to return. Nothing here catches an exception from the delete or the cast.
                Workflow workflow = workflowService.deleteWorkflow(spaceKey, workflowId);
                WorkflowType workflowType = ((com.brineren.confluence.workflow.Workflow) workflow).getType();
                if (WorkflowType.SPACE_TEMPLATE == workflowType) {
                    return getPageTemplates(spaceKey);
                } else {
                    return getSpaceWorkflows(spaceKey);
                }
            }
        }.execute();
    }

    @GET
    @Path("/{spaceKey}/workflowParameter")
    @PermissionRequired("ADMINISTER")
    public Response getWorkflowParameters(final @PathParam("spaceKey") String spaceKey) {
        return new RestCommand(spaceKey ){
            @Override
            public Response doExecute() {
                // Parameters are read for the space and converted to the REST form by
                // RestWorkflowParamTranslator.toRest before serialization.
                List<WorkflowParameter> wpList = workflowParameterManager.getSpaceWorkflowsParameters(spaceKey);

                return Response.ok(RestWorkflowParamTranslator.toRest(wpList)).build();
            }
        }.execute();
    }

    @POST
    @Path("/{spaceKey}/workflowParameter")
    @PermissionRequired("ADMINISTER")
    public Response setWorkflowParameter(final @PathParam("spaceKey") String spaceKey, RestWorkflowParam restWorkflowParam) {
        return new RestCommand(spaceKey ){
            @Override
            public Response doExecute() {
                // Registers the parameter from the body and echoes the request object back, not a
                // value re-read from the manager.
                workflowParameterManager.registerWorkflowParameter(spaceKey,RestWorkflowParamTranslator.toModel(restWorkflowParam));
                return Response.ok(restWorkflowParam).build();
            }
        }.execute();
    }

    @PUT
    @Path("/{spaceKey}/workflowParameter/{paramId}")
    @PermissionRequired("ADMINISTER")
    public Response updateWorkflowParameter(final @PathParam("spaceKey") String spaceKey, final @PathParam("paramId") String paramId,  RestWorkflowParam restWorkflowParam) {
        return new RestCommand(spaceKey ){
            @Override
            public Response doExecute() {
                // paramId is the parameter name in Base64, which keeps any name usable as a path
                // segment. Both getBytes and new String use the platform default charset. Text
                // that is not valid Base64 makes the decoder throw IllegalArgumentException, which
                // is not caught here.
                String name = new String(Base64.getDecoder().decode(paramId.getBytes()));
                // The decoded path name must equal the body's name. If they differ, the method
                // answers 304 with the body and changes nothing, so this endpoint cannot rename a
                // parameter.
                if (name.equals(restWorkflowParam.getName())) {
                    try {
                        workflowParameterManager.setSpaceWorkflowParameter(spaceKey, RestWorkflowParamTranslator.toModel(restWorkflowParam));
                        return Response.ok(restWorkflowParam).build();
                    } catch (com.brineren.workflow.WorkflowException ex) {
                        return Response.status(Response.Status.BAD_REQUEST).entity(StringEscapeUtils.escapeHtml4(ex.getMessage())).build();
                    }
                } else {
                    return Response.status(Response.Status.NOT_MODIFIED).entity(restWorkflowParam).build();
                }
            }
        }.execute();
    }

    @DELETE
    @Path("/{spaceKey}/workflowParameter/{paramId}")
    @PermissionRequired("ADMINISTER")
    public Response deleteWorkflowParameter(final @PathParam("spaceKey") String spaceKey, final @PathParam("paramId")String paramId) {
        return new RestCommand(spaceKey ){
            @Override
            public Response doExecute() {
                // The id is decoded the same way as in updateWorkflowParameter. The loop
                // unregisters only the first parameter whose name matches and then returns 204. If
                // no parameter matches, it returns 404.
                String name = new String(Base64.getDecoder().decode(paramId.getBytes()));
                for (WorkflowParameter workflowParameter : workflowParameterManager.getSpaceWorkflowsParameters(spaceKey)) {
                    if (name.equals(workflowParameter.getName())) {
                        workflowParameterManager.unRegisterWorkflowParameter(spaceKey,workflowParameter);
                        return Response.status(Response.Status.NO_CONTENT).build();
                    }
                }
                return Response.status(Response.Status.NOT_FOUND).build();
            }
        }.execute();
    }

    @GET
    @Path("/{spaceKey}/pageworkflows")
    @PermissionRequired("ADMINISTER")
    public Response getPageWorkflows(final @PathParam("spaceKey") String spaceKey) {
        return new RestCommand(spaceKey ){
            @Override
            public Response doExecute() {
                try {
                    // Lists the workflows applied to individual pages in the space that are
                    // candidates for removal or consolidation. Any exception is passed to
                    // handleException.
                    List<AppliedPageWorkflow> pageWorkflows = pageWorkflowsService.getPageWorkflowsToConsolidate(spaceKey);
                    return Response.ok().entity(toRestPageWorkflows(pageWorkflows)).build();
                } catch (Exception ex) {
                    return handleException(ex);
                }
            }
        }.execute();
    }

    /**
     * Flattens each AppliedPageWorkflow into name, markup, its page list and the status as text,
     * in the order the service returned them.
     */
    private List<RestPageWorkflowResponse> toRestPageWorkflows(List<AppliedPageWorkflow> pageWorkflows) {
        return pageWorkflows.stream().map(pagewf -> new RestPageWorkflowResponse(pagewf.getWorkflowName(), pagewf.getMarkup(), toRestContents(pagewf.getContents()), pagewf.getStatus().toString())).collect(Collectors.toList());
    }

    /**
     * Keeps only each content's id and title, enough for a client to show or pick the affected
     * pages.
     */
    private List<RestPageWorkflowResponse.RestContent> toRestContents(List<AppliedPageWorkflow.Content> contents) {
        return contents.stream().map(content -> new RestPageWorkflowResponse.RestContent(content.getContentId(), content.getTitle())).collect(Collectors.toList());
    }

    @POST
    @Path("/{spaceKey}/removePageWorkflows")
    @PermissionRequired("ADMINISTER")
    @Consumes( MediaType.APPLICATION_JSON )
    @Produces(MediaType.APPLICATION_JSON)
    public Response removePageWorkflows(final @PathParam("spaceKey") String spaceKey, final RestPageWorkflowRequest request) {
        return new RestCommand(spaceKey) {
            @Override
            public Response doExecute() {
                try {
                    // validate some params
                    if (request.getWorkflowName() == null || request.getWorkflowName().isEmpty()) {
                        throw new Exception("Invalid workflow name");
                    }
                    if (request.getContentIds() == null || request.getContentIds().isEmpty()) {
                        throw new Exception("Invalid or empty contents");
                    }
                    // Only queues the background job. The response carries the task id and link
                    // right away, not the outcome of the removal.
                    LongRunningTaskId taskId = pageWorkflowsConsolidationManager.launchRemovePageWorkflows(spaceKey, request.getContentIds(), request.getWorkflowName(), request.getMarkup());
                    return buildRestResponse(taskId);
                } catch (Exception ex) {
                    return handleException(ex);
                }
            }
        }.execute();
    }

    @POST
    @Path("/{spaceKey}/consolidatePageWorkflows")
    @PermissionRequired("ADMINISTER")
    @Consumes( MediaType.APPLICATION_JSON )
    @Produces(MediaType.APPLICATION_JSON)
    public Response consolidatePageWorkflows(final @PathParam("spaceKey") String spaceKey, final RestPageWorkflowRequest request) {
        return new RestCommand(spaceKey) {
            @Override
            public Response doExecute() {
                try {
                    // validate some params
                    if (request.getWorkflowName() == null || request.getWorkflowName().isEmpty()) {
                        throw new Exception("Invalid workflow name");
                    }
                    if (request.getContentIds() == null || request.getContentIds().isEmpty()) {
                        throw new Exception("Invalid or empty contents");
                    }
                    // Consolidation also needs a non-empty label, on top of the workflow name and
                    // content list that removal checks.
                    if (request.getLabel() == null || request.getLabel().isEmpty()) {
                        throw new Exception("Invalid label");
                    }
                    LongRunningTaskId taskId = pageWorkflowsConsolidationManager.launchConsolidatePageWorkflows(spaceKey, request.getContentIds(), request.getWorkflowName(), request.getMarkup(), request.getLabel());
                    // A bad task URI gives a plain 500 here. In removePageWorkflows the same
                    // URISyntaxException reaches handleException instead.
                    try {
                       return buildRestResponse(taskId);
                    } catch (URISyntaxException ex) {
                        return Response.serverError().build();
                    }

                } catch (Exception ex) {
                    return handleException(ex);
                }
            }
        }.execute();
    }

    /**
     * Builds the link by concatenating the configured base URL, "/longrunningtask.action?taskId="
     * and the task id's string form. For a base URL B and task id 42, the link is
     * B/longrunningtask.action?taskId=42. Nothing is trimmed, so a base URL ending in "/" produces
     * a double slash. A malformed result throws URISyntaxException to the caller.
     */
    protected Response buildRestResponse(LongRunningTaskId taskId) throws URISyntaxException {
        URI createdLongRunningTask = new URI(globalSettingsManager.getGlobalSettings().getBaseUrl() + "/longrunningtask.action?taskId=" + taskId);
        RestLongRunningTaskInfo longRunningTaskInfo = new RestLongRunningTaskInfo(createdLongRunningTask, taskId.toString());
        return Response.ok().entity(longRunningTaskInfo).build();
    }
}
