package com.brineren.confluence.workflow.rest.resources;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.adhoc.dao.AdhocWorkflowDao;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.parser.WorkflowParser;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;
import com.brineren.confluence.workflow.rest.model.RestWorkflow;
import com.brineren.workflow.model.Workflow;
import com.brineren.workflow.template.WorkflowTemplateManager;

import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Resource for managing page workflows via REST.
 */
@WorkflowsAppRequired
@Path("/page")
@Produces({MediaType.APPLICATION_JSON})
public class WorkflowPageResource extends AbstractAdminRestResource {

    private static final Logger log = LoggerFactory.getLogger(WorkflowPageResource.class);

    private final AdhocWorkflowManager adhocWorkflowManager;
    private final WorkflowParser workflowParser;

    /**
     * Constructor that looks up its components from the plugin container.
     */
    @Inject
    public WorkflowPageResource() {
        // Used when the resource is created without Spring. The two workflow components are
        // fetched from the plugin container instead of being injected.
        this.adhocWorkflowManager = PluginContainerManager.getComponent(AdhocWorkflowManager.class);
        this.workflowParser = PluginContainerManager.getComponent(WorkflowParser.class);
    }

    /**
     * Constructor for Spring.
     * @param permissionManager to work with permissions.
     * @param spaceManager to work with spaces.
     * @param workflowTemplateManager to work with workflow templates.
     * @param adhocWorkflowDao to work with workflows.
     * @param workflowsFeatureManager to work with workflow features.
     * @param pageManager to work with pages
     * @param adhocWorkflowManager manager for working with workflows
     * @param workflowParser parser for workflows
     */
    @Autowired
    public WorkflowPageResource(@ComponentImport PermissionManager permissionManager,
                                @ComponentImport SpaceManager spaceManager,
                                @Qualifier("workflowTemplateManager") WorkflowTemplateManager workflowTemplateManager,
                                AdhocWorkflowDao adhocWorkflowDao, WorkflowsFeatureManager workflowsFeatureManager,
                                @ComponentImport PageManager pageManager,
                                AdhocWorkflowManager adhocWorkflowManager,
                                WorkflowParser workflowParser) {

        // The shared managers, including pageManager used by the page commands, are handed to the
        // base resource.
        super(permissionManager, spaceManager, workflowTemplateManager, adhocWorkflowDao, workflowsFeatureManager, pageManager);
        this.adhocWorkflowManager = adhocWorkflowManager;
        this.workflowParser = workflowParser;
    }

    /**
     * Returns the current workflow associated with a given page.
     * @param pageId of the page to get the workflow for.
     * @return the workflow or NO_CONTENT if the page doesn't exist
     */
    @GET
    @Path ("/{pageId}")
    @PermissionRequired ("EDIT")
    public Response getPageWorkflow(@PathParam("pageId") final Long pageId) {

        // A local class so that doExecute can use the pageId parameter and this resource's
        // managers directly.
        class GetPageCommand extends RestPageCommand {

            public GetPageCommand(Long pageId) {
                super(pageId);
            }

            @Override
            public Response doExecute() {
                AbstractPage page = pageManager.getAbstractPage(pageId);
                // A missing page answers 204 with no body, not 404, so callers must treat
                // NO_CONTENT as "page not found".
                if (page == null) {
                    return Response.status(Status.NO_CONTENT).build();
                }
                try {
                    final Workflow workflow = adhocWorkflowManager.getPageWorkflow(page, true);
                    // Applied before buildRestWorkflow so that the returned representation
                    // reflects the moved macro.
                    moveReadAckMacroOutsideState(workflow);
                    final RestWorkflow restWorkflow = buildRestWorkflow(workflow);
                    return Response.ok().entity(restWorkflow).build();
                } catch (WorkflowException ex) {
                    log.error("Error getting page workflow", ex);
                    return Response.serverError().build();
                }
            }
        }

        return new GetPageCommand(pageId).execute();
    }

    /**
     * Stores the workflow of a page.
     * @param pageId the ID of the page to save the workflow to.
     * @param updateJson map that contains the workflow markup in field markup.
     * @return the saved workflow as restObject.
     */
    @PUT
    @Path ("/{pageId}")
    @PermissionRequired ("EDIT")
    @Consumes (MediaType.APPLICATION_JSON)
    public Response updateWorkflow(@PathParam("pageId") final Long pageId, final Map<String, Object> updateJson) {

        class UpdatePageCommand extends RestPageCommand {

            public UpdatePageCommand(Long pageId) {
                super(pageId);
            }

            @Override
            public Response doExecute() {


                // The page is looked up before the markup is parsed, so a missing page gives 204
                // even when the markup is invalid.
                final AbstractPage page = pageManager.getAbstractPage(pageId);
                if (page == null) {
                    return Response.status(Status.NO_CONTENT).build();
                }
                try {
                    final String markup = (String) updateJson.get("markup");
                    // The parser yields com.brineren.confluence.workflow.Workflow, while the
                    // save step returns the com.brineren.workflow.model.Workflow imported at the
                    // top. Both types are needed here.
                    final com.brineren.confluence.workflow.Workflow workflow = workflowParser.parseWorkflow(markup);
                    final Workflow updatedWorkflow = adhocWorkflowManager.savePageWorkflow(page, workflow, false);
                    final RestWorkflow restWorkflow = buildRestWorkflow(updatedWorkflow);
                    return Response.ok().entity(restWorkflow).build();
                } catch (com.brineren.workflow.WorkflowException e) {
                    String errorAsJson = convertXHtmlToJson(e.getMessage());
                    return Response.status(Status.BAD_REQUEST)
                            .entity(errorAsJson).build();
                } catch (ClassCastException e) {
                    return Response.status(Status.BAD_REQUEST)
                            .entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
                }
            }
        }

        return new UpdatePageCommand(pageId).execute();
    }
}
