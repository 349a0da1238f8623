/*
 * REST endpoint that starts a Data Extractor population task for one space. The request first
 * resolves the space key, then wraps the launch in a RestCommand. That command is an anonymous
 * class inside the endpoint method, so the inherited validate reads the method's
 * PermissionRequired (ADMINISTER) and checks it against the space. Only after that check does
 * doExecute ask DataExtractorManager for a long running task and wrap its id in a
 * RestPopulationJob. Permission failures become 403 or 404, and other exceptions become a JSON
 * 500, all through RestCommand.execute.
 */
package com.brineren.confluence.dataextractor.resources;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.brineren.confluence.dataextractor.DataExtractorManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.esignatures.resources.model.RestPopulationJob;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;
import com.webcohesion.enunciate.metadata.rs.ResponseCode;
import com.webcohesion.enunciate.metadata.rs.StatusCodes;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

/**
 * REST resource for the Data Extractor
 */
@Path("/dataextractor/space/")
public class DataExtractorResource extends AbstractDataExtractorResource {

    /**
     * Starts the long running population tasks for this resource.
     */
    private final DataExtractorManager dataExtractorManager;

    public DataExtractorResource(final PermissionManager permissionManager,
                                 final WorkflowsFeatureManager workflowsFeatureManager,
                                 final SpaceManager spaceManager,
                                 final DataExtractorManager dataExtractorManager) {
        super(permissionManager,
                workflowsFeatureManager,
                spaceManager);
        this.dataExtractorManager = dataExtractorManager;
    }

    /**
     * Starts the Data Extractor population task for a give space
     *
     * @param spaceKey space whose properties will be populated
     * @return 200 if the task was started
     * @see RestPopulationJob
     */
    @ReadOnlyAccessAllowed
    @POST
    @Path("/{spaceKey}/populate")
    @PermissionRequired("ADMINISTER")
    @Produces(APPLICATION_JSON)
    @StatusCodes({
            @ResponseCode(code = 200, condition = "Long running task started"),
            @ResponseCode(code = 403, condition = "User is not administrator"),
            @ResponseCode(code = 400, condition = "Space key is null or does not exists"),
            @ResponseCode(code = 500, condition = "Error starting the job")
    })
    public Response startSpacePropertiesPopulationJob(final @PathParam("spaceKey") String spaceKey) {

        // The lookup runs before any permission check, so an unknown space key gives 400 to every
        // caller, administrator or not.
        final Space space = spaceManager.getSpace(spaceKey);

        if (space == null) {
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .build();
        }

        // Passing the space key makes validate check ADMINISTER against that space rather than the
        // application target; validate looks the space up a second time by this same key.
        return new RestCommand(spaceKey) {
            @Override
            public Response doExecute() {
                // The space is the one found above and is known to be non-null here.
                LongRunningTaskId longRunningTaskId = dataExtractorManager.launchPopulatorTaskForSpace(space);
                // The task id goes back as text so the client can follow the task.
                return buildRestDataExtractorPopulationJobResponse(longRunningTaskId.toString());
            }
        }.execute();
    }

    /**
     * Builds the population job response
     *
     * @param jobId job to be returned to the frontend
     * @return job rest response
     */
    protected Response buildRestDataExtractorPopulationJobResponse(final String jobId) {
        // The job id is the only data in the JSON body of the 200 response.
        RestPopulationJob restPopulationJob = new RestPopulationJob(jobId);
        return Response
                .ok()
                .entity(restPopulationJob)
                .type(APPLICATION_JSON)
                .build();
    }
}
