/*
 * Serves two onboarding endpoints under /onboard. A POST to /hide records, through
 * OnboardingManager, a hide flag for the user of the current request. A GET to /getspaces returns
 * the spaces the manager finds for the current user, filtered by an optional name. The managers
 * come either from PluginContainerManager or from the injecting constructor.
 */
package com.brineren.confluence.workflow.restv2.resources;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.onboard.OnboardingManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.util.RestCommand;

import java.net.URI;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Path("/onboard")
public class OnboardingResource
{
    private static final Logger log = LoggerFactory.getLogger(OnboardingResource.class);

    private final OnboardingManager onboardingManager;
    private final WorkflowsFeatureManager workflowsFeatureManager;
    private final PermissionManager permissionManager;

    @Inject
    public OnboardingResource()
    {
        this.onboardingManager = PluginContainerManager.getComponent(OnboardingManager.class);
        this.workflowsFeatureManager = PluginContainerManager.getComponent(WorkflowsFeatureManager.class);
        this.permissionManager = PluginContainerManager.getComponent(PermissionManager.class);
    }

    @Autowired
    public OnboardingResource(OnboardingManager onboardingManager, WorkflowsFeatureManager workflowsFeatureManager, @ComponentImport PermissionManager permissionManager){

        this.onboardingManager = onboardingManager;
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.permissionManager = permissionManager;
    }

    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/hide")
    @POST
    public Response hideOnboardPanel() {

        // The user comes from the request thread and is passed on as is.
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        try
        {
            onboardingManager.savePageHideCheck(user);
        } catch (Exception e)
        {
            log.error("Error saving onboarding Do Not Show flag for user {0} , {}", user, e);
            return Response.serverError().build();
        }

        // Success answers 201 Created with an empty location URI and no body.
        return Response.created(URI.create("")).build();
    }

    @GET
    @Path("/getspaces")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSpacesForUser(@QueryParam("name") final String spaceName)
    {
        // This RestCommand is the one in com.brineren.confluence.util, built with the feature
        // and permission managers. It is not the nested class of AbstractRestResource.
        return new RestCommand(workflowsFeatureManager, permissionManager){
            @Override
            public Response doExecute() {
                // The manager's result is sent as the JSON entity of a 200 response.
                return Response.ok(onboardingManager.getSpacesForCurrentUser(spaceName)).build();
            }
        }.execute();
    }



}
