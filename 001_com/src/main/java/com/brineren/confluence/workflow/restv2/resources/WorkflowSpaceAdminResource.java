/*
 * Serves JSON REST endpoints under /space for reading and changing one space's workflows and page
 * workflow templates. Every endpoint wraps its work in an anonymous RestSpaceCommand built with
 * the space id and returns what execute() yields; the real work sits in doExecute(). Reads ask
 * WorkflowSpaceAdminService for Workflow lists, convert each item with toRest, and send any
 * MapperException to handleException. Writes that carry a RestWorkflow body validate it, map it to
 * the Confluence-side Workflow, render it as macro markup and pass that string on. Most state
 * changes answer by reading the workflow or template list back, so the reply shows what was
 * stored.
 */
package com.brineren.confluence.workflow.restv2.resources;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsLiteAppRequired;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;
import com.brineren.confluence.workflow.restv2.accessor.MarkupValidationException;
import com.brineren.confluence.workflow.restv2.accessor.WorkflowMarkupManager;
import com.brineren.confluence.workflow.restv2.model.RestWorkflow;
import com.brineren.confluence.workflow.restv2.model.mappers.MapperException;
import com.brineren.confluence.workflow.restv2.model.mappers.Mappers;
import com.brineren.confluence.workflow.spaceadmin.WorkflowSpaceAdminService;
import com.brineren.workflow.model.Workflow;
import com.brineren.workflow.template.WorkflowTemplateManager;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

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

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * The class-level annotations apply to every endpoint below; three methods (getAvailableWorkflows,
 * getWorkflow and updateWorkflow) also carry WorkflowsLiteAppRequired.
 */
@WorkflowsAppRequired
@Path("/space")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@PermissionRequired("ADMINISTER")
public class WorkflowSpaceAdminResource extends AbstractRestResource {
    private static final Logger log = Logger.getLogger(WorkflowSpaceAdminResource.class);
    // Supplies every workflow list read here and receives every state change except the creation
    // of page workflow templates.
    private final WorkflowSpaceAdminService workflowSpaceAdminService;
    // Used only by addPageWorkflowTemplate, which stores new templates against the Space object
    // rather than through the space admin service.
    private final WorkflowTemplateManager workflowTemplateManager;

    public WorkflowSpaceAdminResource(
        PermissionManager permissionManager,
        SpaceManager spaceManager,
        PageManager pageManager,
        WorkflowMarkupManager workflowMarkupManager,
        WorkflowsFeatureManager workflowsFeatureManager,
        WorkflowSpaceAdminService workflowSpaceAdminService,
        @Qualifier("workflowTemplateManager") WorkflowTemplateManager workflowTemplateManager,
        ComalaI18nBean comalaI18nBean
    ) {
        // The remaining collaborators go to AbstractRestResource; the endpoints below read its
        // workflowMarkupManager and spaceManager fields.
        super(permissionManager, spaceManager, pageManager, workflowMarkupManager, workflowsFeatureManager, comalaI18nBean);
        this.workflowSpaceAdminService = workflowSpaceAdminService;
        this.workflowTemplateManager = workflowTemplateManager;
    }

    @GET
    @Path("/{spaceId}")
    public Response getWorkflows(@PathParam("spaceId") final String spaceId){
        // A new command is built and run for each request; spaceId is final so that the anonymous
        // class can capture it.
        return new RestSpaceCommand(spaceId) {
            @Override
            public Response doExecute() {
                List<Workflow> spaceWorkflows = workflowSpaceAdminService.getWorkflows(spaceId);
                // A null list from the service is answered with 200 and an empty JSON array, so
                // clients always get an array back.
                if (spaceWorkflows == null) {
                    return Response.ok(Collections.EMPTY_LIST).build();
                }
                // toRest runs inside the stream, so a MapperException on any single workflow
                // abandons the whole list, and the handleException response is sent instead of a
                // partial list.
                try {
                    return Response
                            .ok()
                            .entity(spaceWorkflows
                                    .stream()
                                    .map(workflow -> toRest(workflow))
                                    .collect(Collectors.toList()))
                            .build();
                } catch(MapperException ex) {
                    return  handleException(ex);
                }
            }
        }.execute();
    }

    @WorkflowsLiteAppRequired
    @GET
    @Path("/{spaceId}/available")
    public Response getAvailableWorkflows(@PathParam("spaceId") final String spaceId){
        return new RestSpaceCommand(spaceId) {
            @Override
            public Response doExecute() {
                // This endpoint lists the workflows available to the space, not only those
                // assigned to it, and applies the same null-to-empty-array rule.
                List<Workflow> spaceWorkflows = workflowSpaceAdminService.getAvailableWorkflows(spaceId);
                if (spaceWorkflows == null) {
                    return Response.ok(Collections.EMPTY_LIST).build();
                }
                // peek discards its result, so moveReadAckMacroOutsideState matters only through
                // its effect on each workflow object. Streams process elements one at a time, so
                // that call runs on a workflow just before the same workflow is mapped.
                try {
                    return Response
                            .ok()
                            .entity(spaceWorkflows
                                    .stream()
                                    .peek(workflow -> moveReadAckMacroOutsideState(workflow))
                                    .map(workflow -> toRest(workflow))
                                    .collect(Collectors.toList()))
                            .build();
                } catch(MapperException ex) {
                    return  handleException(ex);
                }
            }
        }.execute();
    }

    @WorkflowsLiteAppRequired
    @GET
    @Path("/{spaceId}/{workflowId}")
    public Response getWorkflow(
            @PathParam("spaceId") final String spaceId,
            @PathParam("workflowId") final String workflowId
    ) {
        return new RestSpaceCommand(spaceId) {
            @Override
            public Response doExecute() {
                List<Workflow> spaceWorkflows = workflowSpaceAdminService.getWorkflows(spaceId);
                // Unlike the list endpoints, a null list here yields 204 No Content instead of an
                // empty array; a non-null list is handed with workflowId to
                // getSingleWorkflowResponse.
                if (spaceWorkflows == null) {
                    return Response.noContent().build();
                }
                return getSingleWorkflowResponse(spaceWorkflows, workflowId);
            }
        }.execute();
    }

    @GET
    @Path("/{spaceId}/pageworkflows")
    public Response getPageWorkflowTemplates(@PathParam("spaceId") final String spaceId) {

        return new RestSpaceCommand(spaceId) {
            @Override
            public Response doExecute() {
                // Follows the same null and mapping rules as getWorkflows, but over the page
                // workflow templates. updateWorkflow and addPageWorkflowTemplate also return this
                // response after a template change.
                List<Workflow> pageWorkflows = workflowSpaceAdminService.getPageWorkflowTemplates(spaceId);
                if (pageWorkflows == null) {
                    return Response.ok(Collections.EMPTY_LIST).build();
                }
                try {
                    return Response
                            .ok()
                            .entity(pageWorkflows
                                    .stream()
                                    .map(workflow -> toRest(workflow))
                                    .collect(Collectors.toList()))
                            .build();
                } catch (MapperException ex) {
                    return handleException(ex);
                }
            }
        }.execute();
    }

    @POST
    @Path("/{spaceId}/{workflowId}/activate")
    public Response activateWorkflow(
        @PathParam("spaceId") final String spaceId,
        @PathParam("workflowId") final String workflowId,
        @QueryParam("label") String label
    ){
        return new RestSpaceCommand(spaceId) {
            @Override
            public Response doExecute() throws WorkflowException {
                // A WorkflowException from activation propagates out of doExecute. On success, the
                // reply reads the workflow back so it shows the stored state.
                workflowSpaceAdminService.activateWorkflow(spaceId, workflowId);
                return getWorkflow(spaceId, workflowId);
            }
        }.execute();
    }

    @POST
    @Path("/{spaceId}/{workflowId}/deactivate")
    public Response deactivateWorkflow(
        @PathParam("spaceId") final String spaceId,
        @PathParam("workflowId") final String workflowId
    ){
        return new RestSpaceCommand(spaceId) {
            @Override
            public Response doExecute() {
                // Deactivation follows the same pattern: change state through the service, then
                // answer with the workflow read back from the space.
                workflowSpaceAdminService.deactivateWorkflow(spaceId, workflowId);
                return getWorkflow(spaceId, workflowId);
            }
        }.execute();
    }

    @POST
    @Path("/{spaceId}/{workflowId}/hide")
    public Response hideWorkflow(
            @PathParam("spaceId") final String spaceId,
            @PathParam("workflowId") final String workflowId
    ){
        return new RestSpaceCommand(spaceId) {
            @Override
            public Response doExecute() {
                // Hiding and showing act on the space's workflow template through separate service
                // calls, and both answer with the workflow read back.
                workflowSpaceAdminService.hideWorkflowTemplate(spaceId, workflowId);
                return getWorkflow(spaceId, workflowId);
            }
        }.execute();
    }

    @POST
    @Path("/{spaceId}/{workflowId}/show")
    public Response showWorkflow(
            @PathParam("spaceId") final String spaceId,
            @PathParam("workflowId") final String workflowId
    ){
        return new RestSpaceCommand(spaceId) {
            @Override
            public Response doExecute() {
                // Mirrors hideWorkflow with showWorkflowTemplate; the two endpoints differ only in
                // that service call.
                workflowSpaceAdminService.showWorkflowTemplate(spaceId, workflowId);
                return getWorkflow(spaceId, workflowId);
            }
        }.execute();
    }

    @POST
    @Path("/{spaceId}/{workflowId}/copy")
    public Response copyWorkflow(
            @PathParam("spaceId") final String spaceId,
            @PathParam("workflowId") final String workflowId,
            @QueryParam("active") boolean active
    ){
        return new RestSpaceCommand(spaceId) {
            @Override
            public Response doExecute() throws com.brineren.workflow.WorkflowException {

                // active is a primitive boolean query parameter, so JAX-RS passes false when it is
                // missing. After the copy, the reply looks up the same workflowId in the target
                // space.
                workflowSpaceAdminService.copyWorkflowToSpace(spaceId, workflowId, active);
                return getWorkflow(spaceId, workflowId);
            }
        }.execute();
    }

    @WorkflowsLiteAppRequired
    @PUT
    @Path("/{spaceId}/{workflowId}")
    public Response updateWorkflow(
        @PathParam("spaceId") final String spaceId,
        @PathParam("workflowId") final String workflowId,
        final RestWorkflow jsonMarkup
    ){
        return new RestSpaceCommand(spaceId) {
            @Override
            public Response doExecute() throws com.brineren.workflow.WorkflowException, MarkupValidationException {
                // Validation runs first, so a MarkupValidationException is thrown before anything
                // is mapped or passed to the service.
                workflowMarkupManager.validateJsonMarkup(jsonMarkup);
                com.brineren.confluence.workflow.Workflow workflow = Mappers.workflowMapper.fromRest(jsonMarkup);
                // The service takes macro markup text, not JSON: the RestWorkflow is mapped to the
                // Confluence Workflow and then rendered through toMacro().
                String markup = workflow.toMacro().toString();
                // Name and description come from the mapped body, not from the path; workflowId
                // from the path selects the workflow to update, and the other literal arguments
                // are passed as written.
                final Workflow updatedWorkflow = workflowSpaceAdminService.updateWorkflow(spaceId, workflowId, workflow.getName(), workflow.getDescription(), null, markup, true, true);
                // The service returns the model Workflow type; the cast assumes the Confluence
                // subtype and throws ClassCastException for any other runtime type.
                final com.brineren.confluence.workflow.Workflow.WorkflowType workflowType = ((com.brineren.confluence.workflow.Workflow) updatedWorkflow).getType();
                // Editing a space template answers with the full page workflow template list, as
                // adding a template does; any other type answers with the single updated workflow
                // mapped to REST form.
                if (com.brineren.confluence.workflow.Workflow.WorkflowType.SPACE_TEMPLATE ==  workflowType) {
                    return getPageWorkflowTemplates(spaceId);
                }
                return Response.ok(Mappers.workflowMapper.toRest((com.brineren.confluence.workflow.Workflow) updatedWorkflow)).build();
            }
        }.execute();
    }

    @PUT
    @Path("/{spaceId}/restore-backup/{workflowId}")
    public Response restoreWorkflowBackup(
            @PathParam("spaceId") final String spaceId,
            @PathParam("workflowId") final String workflowId
    ){
        return new RestSpaceCommand(spaceId) {
            @Override
            public Response doExecute() throws com.brineren.workflow.WorkflowException {
                // Restoring answers with the workflow the service returns, mapped directly and
                // cast as in updateWorkflow, rather than with a second lookup.
                final com.brineren.confluence.workflow.Workflow updatedWorkflow = (com.brineren.confluence.workflow.Workflow) workflowSpaceAdminService.restoreWorkflowBackup(spaceId, workflowId);
                return Response.ok(Mappers.workflowMapper.toRest(updatedWorkflow)).build();
            }
        }.execute();
    }

    // Creates a space workflow from the posted JSON markup
    @POST
    @Path("/{spaceKey}/")
    public Response addSpaceWorkflow(
        @PathParam("spaceKey") final String spaceKey,
        final RestWorkflow jsonMarkup
    ){
        return new RestSpaceCommand(spaceKey) {
            @Override
            public Response doExecute() throws com.brineren.workflow.WorkflowException, MarkupValidationException {
                // Uses the same validate, map and render sequence as updateWorkflow, but only the
                // markup reaches the service; the reply is the created workflow it returns.
                workflowMarkupManager.validateJsonMarkup(jsonMarkup);
                com.brineren.confluence.workflow.Workflow workflow = Mappers.workflowMapper.fromRest(jsonMarkup);
                String markup = workflow.toMacro().toString();
                final Workflow createdWorkflow = workflowSpaceAdminService.addSpaceWorkflow(spaceKey, markup);
                return Response.ok(Mappers.workflowMapper.toRest((com.brineren.confluence.workflow.Workflow)createdWorkflow)).build();
            }
        }.execute();
    }

    @POST
    @Path("/{spaceId}/pageworkflows")
    public Response addPageWorkflowTemplate(
            @PathParam("spaceId") final String spaceKey,
            final RestWorkflow jsonMarkup
    ){
        return new RestSpaceCommand(spaceKey) {
            @Override
            public Response doExecute() throws com.brineren.workflow.WorkflowException, MarkupValidationException {
                workflowMarkupManager.validateJsonMarkup(jsonMarkup);
                com.brineren.confluence.workflow.Workflow workflow = Mappers.workflowMapper.fromRest(jsonMarkup);
                String markup = workflow.toMacro().toString();
                // spaceManager.getSpace turns the key into the Space object that the template
                // manager needs. This is the only write in the class that bypasses
                // WorkflowSpaceAdminService.
                workflowTemplateManager.addWorkflowTemplate(spaceManager.getSpace(spaceKey), markup);
                return getPageWorkflowTemplates(spaceKey);
            }
        }.execute();
    }

    @DELETE
    @Path("/{spaceId}/{workflowId}")
    public Response deleteWorkflow(
        @PathParam("spaceId") final String spaceId,
        @PathParam("workflowId") final String workflowId
    ){
        return new RestSpaceCommand(spaceId) {
            @Override
            public Response doExecute() {
                // Deletion answers 204 with no body, unlike the other writes, which send back
                // their result.
                workflowSpaceAdminService.deleteWorkflow(spaceId, workflowId);
                return Response.noContent().build();
            }
        }.execute();
    }
}
