/*
 * Serves JSON REST endpoints under /page/{contentId} that read, update and create the ad hoc
 * workflow of a Confluence page. Each handler builds an anonymous RestPageCommand for the content
 * id and calls execute(); its doExecute looks the page up, returns 204 No Content when there is
 * none, and otherwise calls AdhocWorkflowManager and maps between the REST model and Workflow with
 * Mappers.workflowMapper. PUT and POST share savePageWorkflow and differ only in the boolean they
 * pass. WorkflowException and MapperException are logged and answered with an empty 500.
 */
package com.brineren.confluence.workflow.restv2.resources;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsLiteAppRequired;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;
import com.brineren.confluence.workflow.restv2.accessor.WorkflowMarkupManager;
import com.brineren.confluence.workflow.restv2.model.RestWorkflow;
import com.brineren.confluence.workflow.restv2.model.mappers.MapperException;
import com.brineren.confluence.workflow.restv2.model.mappers.Mappers;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * These annotations sit on the class, so the JSON media types and the EDIT permission value cover
 * every endpoint below.
 */
@Path("/page") @WorkflowsAppRequired @Produces({ MediaType.APPLICATION_JSON }) @Consumes({ MediaType.APPLICATION_JSON })
@PermissionRequired(value = {"EDIT"})
public class WorkflowPageResource extends AbstractRestResource {

    private final static Logger log = Logger.getLogger(WorkflowPageResource.class);
    private final AdhocWorkflowManager adhocWorkflowManager;

    public WorkflowPageResource(PermissionManager permissionManager, SpaceManager spaceManager, PageManager pageManager,
                                AdhocWorkflowManager adhocWorkflowManager,
                                WorkflowMarkupManager workflowMarkupManager, WorkflowsFeatureManager workflowsFeatureManager,
                                ComalaI18nBean comalaI18nBean) {
        // pageManager goes to the base class, and the command bodies below use that inherited
        // pageManager for their page lookups.
        super(permissionManager, spaceManager, pageManager, workflowMarkupManager, workflowsFeatureManager, comalaI18nBean);
        this.adhocWorkflowManager= adhocWorkflowManager;
    }

    @WorkflowsLiteAppRequired
    @GET @Path("/{contentId}")
    public Response getPageWorkflow(final @PathParam(value = "contentId") Long contentId) {
        return new RestPageCommand(contentId) {
            public Response doExecute() {
                AbstractPage page = pageManager.getAbstractPage(contentId);
                // A missing page gives 204 rather than an error status, so callers must check the
                // status before they expect a workflow body.
                if (page == null)
                    return Response.status(Response.Status.NO_CONTENT).build();

                try {
                    Workflow workflow = adhocWorkflowManager.getPageWorkflow(page,true);
                    // This runs on the loaded workflow before mapping, so whatever it moves is
                    // already reflected in the RestWorkflow that is returned.
                    moveReadAckMacroOutsideState(workflow);
                    RestWorkflow restWorkflow = Mappers.workflowMapper.toRest(workflow);
                    return Response.ok().entity(restWorkflow).build();
                } catch (WorkflowException ex) {
                        log.error("Error getting page workflow", ex);
                        return Response.serverError().build();
                } catch (MapperException mEx) {
                    log.error("Mapper error trying to restify a workflow", mEx);
                    return Response.serverError().build();                    
                }
            }
        }.execute();
    }

    @WorkflowsLiteAppRequired
    @PUT @Path("/{contentId}")
    public Response updatePageWorkflow(final @PathParam(value = "contentId") Long contentId, RestWorkflow jsonMarkup) {
        // PUT passes false for the initial-state flag, so an update does not set the workflow's
        // initial state.
        return savePageWorkflow(contentId, jsonMarkup, false);
    }

    @POST @Path("/{contentId}")
    public Response createPageWorkflow(final @PathParam(value = "contentId") Long contentId, RestWorkflow jsonMarkup) {
        return savePageWorkflow(contentId, jsonMarkup, true);
    }

    @WorkflowsLiteAppRequired
    private Response savePageWorkflow(final Long contentId, final RestWorkflow jsonMarkup, boolean setInitialialState) {
        return new RestPageCommand(contentId) {
            public Response doExecute() {
                AbstractPage page = pageManager.getAbstractPage(contentId);
                if (page == null)
                    return Response.status(Response.Status.NO_CONTENT).build();
                try {
                    // The request body is mapped before anything is saved, so a body that cannot
                    // be mapped fails with a MapperException, which also becomes a 500, and
                    // nothing is written.
                    Workflow workflow = Mappers.workflowMapper.fromRest(jsonMarkup);
                    com.brineren.workflow.model.Workflow updatedWorkflow = adhocWorkflowManager.savePageWorkflow(page, workflow, setInitialialState);
                    // The manager returns the saved workflow typed as
                    // com.brineren.workflow.model.Workflow. It is cast to this package's Workflow
                    // for mapping, so the response shows the stored result and not the request
                    // body.
                    return Response.ok(Mappers.workflowMapper.toRest((Workflow)updatedWorkflow)).build();
                } catch (WorkflowException ex) {
                    log.error("Error creating/updating page workflow", ex);
                    return Response.serverError().build();
                } catch (MapperException mEx) {
                    log.error("Mapper error trying to restify a workflow", mEx);
                    return Response.serverError().build();
                }
            }
        }.execute();
    }
}
