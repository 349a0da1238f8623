/*
 * Exposes the remote workflow repository as JSON over REST. A GET on workflows beneath the remote
 * path asks WorkflowContainerManager for the repository, passing false, and returns it converted
 * by RemoteRepositoryRestModel.buildFrom in a 200 response. The class carries the app-required
 * annotation and the method the view-page permission annotation. The page, space, permission, user
 * and other shared services go only to the AbstractAdhocResources base.
 */
package com.brineren.confluence.workflowcontainer.rest;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.brineren.confluence.adhocworkflows.rest.AbstractAdhocResources;
import com.brineren.confluence.adhocworkflows.rest.permissions.ViewPagePermissionRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.users.UserSearchManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.confluence.workflowcontainer.model.RemoteWorkflowsRepository;
import com.brineren.workflow.WorkflowHandler;
import com.webcohesion.enunciate.metadata.rs.ResponseCode;
import com.webcohesion.enunciate.metadata.rs.StatusCodes;
import com.webcohesion.enunciate.metadata.rs.TypeHint;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * This class represent the container of resources implementing the business logic and data objects.
 * Each method will expose to the browser a specific HTTP RESTful service.
 * Data objects will map to JSON objects getting selected by REST calls.
 *
 */
@Path("/remote")
@Consumes({"application/json"})
@Produces({"application/json"})
@WorkflowsAppRequired
public class RemoteRepositoryResources extends AbstractAdhocResources
{
    private static final Logger log = Logger.getLogger(RemoteRepositoryResources.class);

    // The only dependency this class keeps itself; protected, so subclasses can reach it.
    protected final WorkflowContainerManager workflowContainerManager;

    // Takes the base class's dependencies plus the container manager; the super call must pass
    // them in the order AbstractAdhocResources declares them.
    public RemoteRepositoryResources(PageManager pageManager,
                                     PermissionManager permissionManager,
                                     WorkflowPermissionManager workflowPermissionManager,
                                     SpaceManager spaceManager,
                                     SpacePermissionManager spacePermissionManager,
                                     AccessModeService accessModeService,
                                     WorkflowsFeatureManager workflowsFeatureManager,
                                     WorkflowConfigurationManager workflowConfigurationManager,
                                     WorkflowHandler workflowHandler,
                                     UserSearchManager userSearchManager,
                                     BootstrapManager bootstrapManager,
                                     WorkflowContainerManager workflowContainerManager, ComalaI18nBean comalaI18nBean)
    {
        super(pageManager, permissionManager, workflowPermissionManager, spaceManager, spacePermissionManager, accessModeService, workflowsFeatureManager, workflowConfigurationManager, workflowHandler, userSearchManager, bootstrapManager, comalaI18nBean);

        this.workflowContainerManager = workflowContainerManager;
    }

    /*
     * REST service to get a list of remote workflows
     *
     * @return a response holding the remote repository model
     * @see RemoteRepositoryRestModel
     */
    @GET
    @ViewPagePermissionRequired
    @Path("/workflows")
    @TypeHint(RemoteRepositoryRestModel.class)
    @StatusCodes({@ResponseCode(code = 200, condition = "Remote resources")})
    public Response getRemoteWorkflows()
    {

        // The result goes straight to buildFrom, which reads its status, date and workflow
        // entries.
        RemoteWorkflowsRepository remoteWorkflows = workflowContainerManager.getRemoteWorkflows(false);
        // The status is 200 on every normal return; a workflow whose body cannot be rendered still
        // appears, with null states, because buildFrom catches that error per workflow.
        return Response.ok(RemoteRepositoryRestModel.buildFrom(workflowContainerManager, remoteWorkflows)).build();

    }

}
