/*
 * Exposes the admin REST endpoints for global workflow templates: reading, listing, activating,
 * deactivating, copying, adding, updating and deleting them, linking them to space labels, and
 * starting a task that links a workflow to chosen spaces. Each endpoint wraps its work in an
 * anonymous RestCommand, whose doExecute builds the Response and whose execute (from the
 * superclass) runs it. Endpoints that take a handle first turn it into a workflow name with
 * workflowService.getNameFromHandle, then call the template manager or the linking services.
 * Several of them answer with the refreshed template list from
 * buildGlobalTemplateRestWorkflowList. The workflowTemplateManager and adhocWorkflowDao used here
 * are inherited and set by the superclass constructor.
 */
package com.brineren.confluence.workflow.rest.resources;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.dao.AdhocWorkflowDao;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.ipc.api.DefaultWorkflowTemplateManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.DefaultWorkflowService;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.confluence.workflow.events.GlobalWorkflowLinkedToCategoryEvent;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;
import com.brineren.confluence.workflow.rest.model.RestLabelsList;
import com.brineren.confluence.workflow.rest.model.RestLongRunningTaskInfo;
import com.brineren.confluence.workflow.rest.model.RestSpace;
import com.brineren.confluence.workflow.rest.model.RestSpacesList;
import com.brineren.confluence.workflow.rest.model.RestWorkflow;
import com.brineren.confluence.workflowcontainer.services.LinkWorkflowToSpaceCategoryService;
import com.brineren.workflow.model.Workflow;
import com.brineren.workflow.template.LinkedTemplateManager;
import com.brineren.workflow.template.WorkflowTemplateManager;

import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Every endpoint below sits under the admin/workflows path, produces JSON and carries
 * PermissionRequired with ADMINISTER. So GET with a trailing workflow id reaches getWorkflow, and
 * a POST to that path with activate appended reaches activateGlobalTemplate.
 */
@WorkflowsAppRequired
@Path("/admin/workflows")
@Produces({MediaType.APPLICATION_JSON})
public class WorkflowAdminResource extends AbstractAdminRestResource {


    // JSON key read by createLabelsListFromJson; its value may be one label string or a list of
    // labels.
    public static final String UPDATE_PARAM_LABELS = "labels";
    // JSON key whose value deleteSpaceLabel turns into the single label to unlink.
    public static final String REMOVE_PARAM_LABEL = "label";

    // JSON key read by createSpaceKeysListFromJson; only a list value is taken.
    public static final String LINK_PARAM_SPACEKEYS = "spaces";

    // Supplies the space labels linked to a template and the spaces linked to it, used both for
    // the label endpoints and for the per-template counts in the list response.
    private final LinkedTemplateManager linkedTemplateManager;

    private final GlobalSettingsManager globalSettingsManager;

    private final EventPublisher eventPublisher;

    // Starts the space-linking task and resolves category names to labels and candidate spaces.
    private final LinkWorkflowToSpaceCategoryService linkWorkflowToSpaceCategoryService;


    private final WorkflowService workflowService;

    // No-argument constructor for injection: it calls the superclass no-argument constructor and
    // fetches each of its own collaborators from PluginContainerManager rather than receiving
    // them.
    @Inject
    public WorkflowAdminResource() {
        super();
        this.linkedTemplateManager = PluginContainerManager.getComponent(LinkedTemplateManager.class);
        this.globalSettingsManager = PluginContainerManager.getComponent(GlobalSettingsManager.class);
        this.linkWorkflowToSpaceCategoryService = PluginContainerManager.getComponent(LinkWorkflowToSpaceCategoryService.class);
        this.eventPublisher = PluginContainerManager.getComponent(EventPublisher.class);
        this.workflowService = PluginContainerManager.getComponent(WorkflowService.class);
    }

    // Spring constructor: six of the arguments go to the superclass, which keeps the permission,
    // space, template, DAO, feature and page managers; the remaining five are stored here.
    @Autowired
    public WorkflowAdminResource(final WorkflowService workflowService,
                                 final @ComponentImport PermissionManager permissionManager,
                                 final @ComponentImport SpaceManager spaceManager,
                                 @Qualifier("workflowTemplateManager") final WorkflowTemplateManager workflowTemplateManager,
                                 final AdhocWorkflowDao adhocWorkflowDao,
                                 final WorkflowsFeatureManager workflowsFeatureManager,
                                 final @ComponentImport PageManager pageManager,
                                 LinkedTemplateManager linkedTemplateManager,
                                 final @ComponentImport @Qualifier("globalSettingsManager") GlobalSettingsManager globalSettingsManager,
                                 final @ComponentImport EventPublisher eventPublisher,
                                 final LinkWorkflowToSpaceCategoryService linkWorkflowToSpaceCategoryService) {
        super(permissionManager, spaceManager,workflowTemplateManager, adhocWorkflowDao, workflowsFeatureManager, pageManager);
        this.linkedTemplateManager = linkedTemplateManager;
        this.globalSettingsManager = globalSettingsManager;
        this.linkWorkflowToSpaceCategoryService = linkWorkflowToSpaceCategoryService;
        this.eventPublisher = eventPublisher;
        this.workflowService = workflowService;
    }


    // Returns 204 when the service finds no workflow for the id, 200 with the built REST workflow
    // otherwise, and 400 with the HTML-escaped message when the service throws.
    @GET
    @Path("{workflowId}")
    @PermissionRequired(value = "ADMINISTER")
    public Response getWorkflow(@PathParam("workflowId") final String workflowId) {
        return new RestCommand() {
            @Override
            public Response doExecute() {
                try {
                    // Passes null as the first argument, as the other workflowService calls in
                    // this class do.
                    Workflow workflow = workflowService.getWorkflow(null, workflowId);
                    if (workflow == null) {
                        return Response.noContent().build();
                    } else {
                        // A workflow with a non-blank error message also has its stored markup
                        // fetched from getGlobalWorkflowMarkup and handed to the two-argument
                        // buildRestWorkflow, so the response carries that markup alongside the
                        // error.
                        if(StringUtils.isNotBlank(workflow.getErrorMessage())){
                            return Response.ok().entity(buildRestWorkflow(workflow, workflowService.getGlobalWorkflowMarkup(workflowId))).build();
                        } else {
                            return Response.ok().entity(buildRestWorkflow(workflow)).build();
                        }
                    }
                } catch (WorkflowException e) {
                    // The exception text is HTML-escaped before being placed in the body, so any
                    // markup in the message is returned as plain text.
                    return Response.status(Response.Status.BAD_REQUEST).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
                }
            }
        }.execute();
    }


    // Lists all global templates; the work is entirely in buildGlobalTemplateRestWorkflowList.
    @GET
    @PermissionRequired(value = "ADMINISTER")
    public Response getGlobalTemplates() {
        return new RestCommand() {
            @Override
            public Response doExecute() {
                return buildGlobalTemplateRestWorkflowList();
            }
        }.execute();
    }

    // Resolves the handle to a name, activates that template, and on success returns the whole
    // refreshed template list rather than just the changed template.
    @ReadOnlyAccessAllowed
    @POST
    @Path("{workflowHandle}/activate")
    @PermissionRequired(value = "ADMINISTER")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response activateGlobalTemplate(@PathParam("workflowHandle") final String workflowHandle) {
        return new RestCommand() {
            @Override
            public Response doExecute() {
                String workflowName = workflowService.getNameFromHandle(null,workflowHandle);
                try {
                    workflowTemplateManager.activateGlobalTemplate(workflowName);
                } catch (com.brineren.workflow.WorkflowException e) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
                }
                return buildGlobalTemplateRestWorkflowList();
            }
        }.execute();
    }

    // The three outcomes follow the documented codes: 404 when the handle resolves to no name, 204
    // when the template has no linked spaces, and 200 with name and key for each linked space.
    @GET
    @Path("{workflowHandle}/spacesLinked")
    @PermissionRequired(value = "ADMINISTER")
    @Consumes({MediaType.APPLICATION_JSON})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 204, message = "There are no linked spaces with this workflow"),
            @ApiResponse(code = 404, message = "Workflow not found"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public Response findSpacesLinked(@PathParam("workflowHandle") final String workflowHandle) {
        return new RestCommand() {
            @Override
            public Response doExecute() {
                String workflowName = workflowService.getNameFromHandle(null,workflowHandle);
                if (workflowName == null) {
                    return Response.status(Response.Status.NOT_FOUND).build();
                } else {
                    List<Space> spaceList = linkedTemplateManager.getLinkedSpacesList(workflowName);
                    if (spaceList.isEmpty()) {
                        return Response.status(Response.Status.NO_CONTENT).build();
                    } else {
                        return buildRestSpaceList(spaceList);
                    }
                }
            }
        }.execute();
    }

    // Mirrors activateGlobalTemplate: a failure gives 400 with the escaped message, success gives
    // the refreshed template list.
    @ReadOnlyAccessAllowed
    @POST
    @Path("{workflowHandle}/deactivate")
    @PermissionRequired(value = "ADMINISTER")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response deactivateGlobalTemplate(@PathParam("workflowHandle") final String workflowHandle) {
        return new RestCommand() {
            @Override
            public Response doExecute() {
                String workflowName = workflowService.getNameFromHandle(null,workflowHandle);
                try{
                    workflowTemplateManager.deactivateGlobalTemplate(workflowName);
                } catch (com.brineren.workflow.WorkflowException e) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
                }
                return buildGlobalTemplateRestWorkflowList();
            }
        }.execute();
    }

    // Copies the named template and returns the refreshed list; there is no catch here, so any
    // exception from copyGlobalTemplate is left to the command's execute.
    @ReadOnlyAccessAllowed
    @POST
    @Path("{workflowHandle}/copy")
    @PermissionRequired(value = "ADMINISTER")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response copyWorkflow(@PathParam("workflowHandle") final String workflowHandle) {
        return new RestCommand() {
            @Override
            public Response doExecute() {
                String workflowName = workflowService.getNameFromHandle(null,workflowHandle);
                workflowTemplateManager.copyGlobalTemplate(workflowName);
                return buildGlobalTemplateRestWorkflowList();
            }
        }.execute();
    }

    // Reads the markup field of the body; when it is missing, empty or whitespace the add step is
    // skipped and the current list is still returned with 200.
    @ReadOnlyAccessAllowed
    @POST
    @PermissionRequired(value = "ADMINISTER")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response addWorkflow(Map<String, String> updateJson) {
        return new RestCommand() {
            @Override
            public Response doExecute() {
                String markup = updateJson.get("markup");
                if (StringUtils.isNotBlank(markup)) {
                    try {
                        workflowTemplateManager.addWorkflowTemplate(null, markup);
                    } catch (com.brineren.workflow.WorkflowException e) {
                        // Failures are turned into a response by the inherited handleException,
                        // unlike the other endpoints, which build a 400 themselves.
                        return handleException(e);
                    }
                }

                return buildGlobalTemplateRestWorkflowList();

            }
        }.execute();
    }

    // Each field is cast to String, so a field sent as a number or object raises
    // ClassCastException and gives 400; a field that is absent reaches updateWorkflow as null.
    @ReadOnlyAccessAllowed
    @PUT
    @Path("{workflowHandle}")
    @PermissionRequired(value = "ADMINISTER")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response updateWorkflow(@PathParam("workflowHandle") final String workflowHandle, Map<String, Object> updateJson) {
        return new RestCommand() {
            @Override
            public Response doExecute() {
                try {
                    String name = (String) updateJson.get("name");
                    String label = (String) updateJson.get("label");
                    String description = (String) updateJson.get("description");
                    String markup = (String) updateJson.get("markup");
                    workflowService.updateWorkflow(null, workflowHandle, name, description, label, markup, true);

                    return buildGlobalTemplateRestWorkflowList();
                } catch (com.brineren.workflow.WorkflowException e) {
                    // The update error message is passed through convertXHtmlToJson and that
                    // result becomes the 400 body.
                    String errorAsJson = convertXHtmlToJson(e.getMessage());
                    return Response.status(Response.Status.BAD_REQUEST).entity(errorAsJson).build();
                } catch (ClassCastException e) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
                }
            }
        }.execute();
    }

    // An unknown handle skips the removal and still returns the current list with 200.
    @ReadOnlyAccessAllowed
    @DELETE
    @Path("{workflowHandle}")
    @PermissionRequired(value = "ADMINISTER")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response deleteWorkflow(@PathParam("workflowHandle") final String workflowHandle) {
        return new RestCommand() {
            @Override
            public Response doExecute() {
                String workflowName = workflowService.getNameFromHandle(null,workflowHandle);
                if (workflowName != null) {
                    ((DefaultWorkflowTemplateManager) workflowTemplateManager).removeGlobalWorkflowTemplate(workflowName);
                }
                return buildGlobalTemplateRestWorkflowList();
            }
        }.execute();
    }

    // Each label in the body is linked separately; the response lists every label now linked to
    // the template, not only the ones just added. With labels set to ["hr","legal"],
    // addSpaceLabelLink runs twice, once per label.
    @ReadOnlyAccessAllowed
    @POST
    @Path("{workflowHandle}/spaceLabels")
    @PermissionRequired(value = "ADMINISTER")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response addSpaceLabel(@PathParam("workflowHandle") final String workflowHandle, final Map<String, Object> labelsJsonMap) {
        return new RestCommand() {
            @Override
            public Response doExecute() {
                String workflowName = workflowService.getNameFromHandle(null,workflowHandle);
                List<String> labels = createLabelsListFromJson(labelsJsonMap);

                for (String label: labels){
                    linkedTemplateManager.addSpaceLabelLink(label, workflowName);
                }

                return buildRestLabelList(workflowName);
            }
        }.execute();
    }

    // Despite the PUT verb this removes one label link; the label is read from the body under the
    // label key and converted with toString.
    @ReadOnlyAccessAllowed
    @PUT
    @Path("{workflowHandle}/spaceLabels")
    @PermissionRequired(value = "ADMINISTER")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response deleteSpaceLabel(@PathParam("workflowHandle") final String workflowHandle,final LinkedHashMap labelMap) {
        return new RestCommand() {
            @Override
            public Response doExecute() {
                String workflowName = workflowService.getNameFromHandle(null,workflowHandle);
                final String label = labelMap.get(REMOVE_PARAM_LABEL).toString();

                linkedTemplateManager.removeSpaceLabelLink(label, workflowName);

                return buildRestLabelList(workflowName);
            }
        }.execute();
    }

    // Starts the linking task for the given space keys and takes its id as a string, publishes
    // GlobalWorkflowLinkedToCategoryEvent once that call returns, and answers with the task id and
    // its status URI.
    @ReadOnlyAccessAllowed
    @POST
    @Path("{workflowHandle}/linkWorkflowTask")
    @PermissionRequired(value = "ADMINISTER")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response linkWorkflowToSpacesTask(@PathParam("workflowHandle") final String workflowHandle, final Map<String, Object> spaceKeysJsonMap){
        return new RestCommand() {
            @Override
            public Response doExecute() {
                List<String> spaceKeys = createSpaceKeysListFromJson(spaceKeysJsonMap);
                String taskId = linkWorkflowToSpaceCategoryService.startSpacesLinkedToWorkflowTask(workflowHandle, spaceKeys).toString();

                eventPublisher.publish(new GlobalWorkflowLinkedToCategoryEvent());

                try {
                    return buildRestCategoryLinkTaskRequestResponse(taskId);
                } catch (URISyntaxException e) {
                    // Reached when the base URL plus task path is not a valid URI; the task has
                    // already been started and the event published by then.
                    return Response.serverError().build();
                }
            }
        }.execute();
    }

    // Gives 404 in two cases, when the handle resolves to no name or when the category has no
    // matching label. Otherwise it returns the spaces the service would link for that label, or
    // 204 when there are none.
    @GET
    @Path("{workflowHandle}/spaceLabels/spaces/{category}")
    @PermissionRequired(value = "ADMINISTER")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response findSpaceLabel(@PathParam("workflowHandle") final String workflowHandle, @PathParam("category") final String category) {
        return new RestCommand() {
            @Override
            public Response doExecute() {
                String workflowName = workflowService.getNameFromHandle(null,workflowHandle);
                if (workflowName == null) {
                    return Response.status(Response.Status.NOT_FOUND).build();
                } else {
                    Label spaceCategoryLabel = linkWorkflowToSpaceCategoryService.getSpaceCategoryLabel(category);
                    if (spaceCategoryLabel == null) {
                        return Response.status(Response.Status.NOT_FOUND).build();
                    } else {
                        List<Space> spacesToBeLinked = linkWorkflowToSpaceCategoryService.getSpacesToBeLinkedToAGlobalWorkflow(workflowHandle, spaceCategoryLabel);
                        if (spacesToBeLinked.isEmpty()) {
                            return Response.status(Response.Status.NO_CONTENT).build();
                        } else {
                            return buildRestSpaceList(spacesToBeLinked);
                        }
                    }
                }
            }
        }.execute();
    }

    // Builds the task status address by appending the longrunningtask action and the task id to
    // the configured base URL; a task id of 42 yields the base URL followed by
    // /longrunningtask.action?taskId=42. The address and the raw id are returned together in a
    // RestLongRunningTaskInfo.
    protected Response buildRestCategoryLinkTaskRequestResponse(String taskId) throws URISyntaxException {
        URI createdLongRunningTask = new URI( globalSettingsManager.getGlobalSettings().getBaseUrl()
                + "/longrunningtask.action?taskId=" + taskId);
        RestLongRunningTaskInfo longRunningTaskInfo = new RestLongRunningTaskInfo(createdLongRunningTask, taskId);
        return Response.ok().entity(longRunningTaskInfo).build();
    }

    // Always reloads the label links from linkedTemplateManager, so the response reflects the
    // state after any add or remove done just before.
    protected Response buildRestLabelList(String workflowName) {
        List<String> allLabels = linkedTemplateManager.getLinkedSpaceLabels(workflowName);
        RestLabelsList restLabels = new RestLabelsList();
        restLabels.setLabels(allLabels);

        return Response.ok().entity(restLabels).build();
    }

    // Maps each space to a RestSpace holding only its name and key, keeping the input order.
    protected Response buildRestSpaceList(List<Space> spaces) {
        List<RestSpace> restSpaces = spaces.stream().map(
                space -> new RestSpace(space.getName(), space.getKey())
        ).collect(Collectors.toList());
        RestSpacesList restSpacesList = new RestSpacesList();
        restSpacesList.setSpaces(restSpaces);

        return Response.ok().entity(restSpacesList).build();
    }

    // Accepts both shapes of the labels value: "finance" gives ["finance"], ["a","b"] gives
    // ["a","b"], and a missing key or any other type gives an empty list. List elements are added
    // unchecked, so non-string entries pass through as they are.
    protected List<String> createLabelsListFromJson(Map<String, Object> labelsJsonMap) {
        Object labelsJson = labelsJsonMap.get(UPDATE_PARAM_LABELS);
        List<String> labels = new ArrayList<>();
        if (labelsJson instanceof String) {
            labels.add((String)labelsJson);
        }
        if (labelsJson instanceof List) {
            labels.addAll((List)labelsJson);
        }
        return labels;
    }

    // Unlike the label parser, only a list is accepted: a single string such as "DS" yields an
    // empty list, as does a missing key.
    private List<String> createSpaceKeysListFromJson(Map<String, Object> spaceKeysJsonMap) {
        Object spaceKeysJson = spaceKeysJsonMap.get(LINK_PARAM_SPACEKEYS);
        List<String> spaceKeys = new ArrayList<>();
        if (spaceKeysJson instanceof List) {
            spaceKeys.addAll((Collection) spaceKeysJson);
        }
        return spaceKeys;
    }

    // Fetches every template through a cast to DefaultWorkflowTemplateManager, since
    // getAllWorkflowTemplates is called on that class rather than on the interface.
    private Response buildGlobalTemplateRestWorkflowList(){
        return buildGlobalTemplateRestWorkflowList(((DefaultWorkflowTemplateManager) workflowTemplateManager).getAllWorkflowTemplates());
    }

    private Response buildGlobalTemplateRestWorkflowList(List<Workflow> globalWorkflows) {

        // A null template list is answered with 200 and an empty JSON array.
        if (globalWorkflows == null) return Response.ok().entity(Collections.EMPTY_LIST).build();

        List<RestWorkflow> restWorkflows = globalWorkflows.stream().map(w -> {
            // Each template gets a handle built for the global template type, so the client can
            // address it on the handle-based endpoints.
            String workflowHandle = DefaultWorkflowService.createHandle(com.brineren.confluence.workflow.Workflow.WorkflowType.GLOBALE_TEMPLATE, w);
            List<String> spaceLabelLinks = linkedTemplateManager.getLinkedSpaceLabels(w.getName());
            // The count comes from the size of the linked spaces list, so building the list
            // response loads every linked space of every template.
            Integer numberLinkedSpaces = linkedTemplateManager.getLinkedSpaces(w.getName()).size();
            RestWorkflow restWorkflow = new RestWorkflow(w);
            restWorkflow.global = true;
            restWorkflow.page = false;
            restWorkflow.handle = workflowHandle;
            restWorkflow.spaceLabelLinks = spaceLabelLinks;
            restWorkflow.numberLinkedSpaces = numberLinkedSpaces;
            // Templates with an error message get their raw body from adhocWorkflowDao plus the
            // error; the others use the markup already held on the workflow.
            if(StringUtils.isNotBlank(w.getErrorMessage())){
                String body = adhocWorkflowDao.getWorkflowTemplateBody(null, w.getName());
                restWorkflow.markup = body;
                restWorkflow.errorMessage = w.getErrorMessage();
            } else {
                restWorkflow.markup = w.getWorkflowMarkup();
            }
            return restWorkflow;
        }).collect(Collectors.toList());
        return Response.ok().entity(restWorkflows).build();
    }


}
