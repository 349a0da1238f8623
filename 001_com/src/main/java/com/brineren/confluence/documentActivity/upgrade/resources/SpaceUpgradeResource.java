/*
 * Exposes the document activity upgrade as REST endpoints for administrators: a paginated report
 * over all spaces, per-space status, launching space upgrades or pre-checks, launching a content
 * upgrade or pre-check for one page, cancelling, reverting, and downloading a per-space support
 * file. Each endpoint puts its work in a command object from the parent resource and calls
 * execute(), which invokes doExecute. Reads go through DocumentActivityUpgradeService, while
 * launch, cancel and revert go through SpaceUpgradeManager. Real upgrades and reverts require
 * read-only access mode, but pre-checks do not. A page can be upgraded only after its space
 * reaches UPGRADE_SUCCESS. Failures are logged and returned as JSON bodies holding a status code
 * and a message.
 */
package com.brineren.confluence.documentActivity.upgrade.resources;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.ContentUpgrade;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.SpaceUpgrade;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.Status;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.Upgrade;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.UpgradeMetadata;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.UpgradeTask;
import com.brineren.confluence.documentActivity.upgrade.manager.SpaceUpgradeManager;
import com.brineren.confluence.documentActivity.upgrade.resources.model.RestContentUpgradeRunRequest;
import com.brineren.confluence.documentActivity.upgrade.resources.model.RestContentUpgradeRunResponse;
import com.brineren.confluence.documentActivity.upgrade.resources.model.RestSpaceRevertUpgradeRequest;
import com.brineren.confluence.documentActivity.upgrade.resources.model.RestSpaceRevertUpgradeResponse;
import com.brineren.confluence.documentActivity.upgrade.resources.model.RestSpaceUpgrade;
import com.brineren.confluence.documentActivity.upgrade.resources.model.RestSpaceUpgradeCancelRequest;
import com.brineren.confluence.documentActivity.upgrade.resources.model.RestSpaceUpgradeRunRequest;
import com.brineren.confluence.documentActivity.upgrade.resources.model.RestSpaceUpgradeRunResponse;
import com.brineren.confluence.documentActivity.upgrade.resources.model.RestSpaceUpgradeTask;
import com.brineren.confluence.documentActivity.upgrade.resources.model.RestUpgradeMetadata;
import com.brineren.confluence.documentActivity.upgrade.resources.model.RestUpgradeResponse;
import com.brineren.confluence.documentActivity.upgrade.service.DocumentActivityUpgradeService;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.FORBIDDEN;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;

/**
 * Rest resource that provides all the necessary paths to get global report information and per space tasks and runs.
 */
@Api(value = "/documentactivity", produces = MediaType.APPLICATION_JSON)
@Path("/documentactivity/upgrade")
@Produces(MediaType.APPLICATION_JSON)
public class SpaceUpgradeResource extends AbstractSpaceUpgradeResource {

    /**
     * Shared by every endpoint; each catch block logs the exception with its stack trace before
     * building the error body.
     */
    private static final Logger log = LoggerFactory.getLogger(SpaceUpgradeResource.class);

    /**
     * Source of read-side data: the paginated report, a space's current UpgradeTask (consulted for
     * status, before content upgrades and before cancels) and the support file path.
     */
    private final DocumentActivityUpgradeService documentActivityUpgradeService;

    /**
     * Starts and cancels work: space upgrade or pre-check tasks, content tasks and reverts. The
     * tasks it returns go straight into the response builders.
     */
    private final SpaceUpgradeManager spaceUpgradeManager;

    /**
     * Queried for read-only access mode, which gates real space upgrades and reverts but not
     * pre-checks or content runs.
     */
    private final AccessModeService accessModeService;

    /**
     * Used when the container builds the resource through the no-arg constructor. The three
     * dependencies declared here are looked up from PluginContainerManager. Anything the parent
     * holds is left to the parent's own no-arg constructor.
     */
    @Inject
    public SpaceUpgradeResource() {
        this.documentActivityUpgradeService = PluginContainerManager.getComponent(DocumentActivityUpgradeService.class);
        this.spaceUpgradeManager = PluginContainerManager.getComponent(SpaceUpgradeManager.class);
        this.accessModeService = PluginContainerManager.getComponent(AccessModeService.class);
    }

    /**
     * Spring wiring path. Permissions, spaces, feature checks, pages and i18n go to the parent.
     * The spaceManager, pageManager and comalaI18nBean used by the endpoints below are the
     * inherited ones. Only the three collaborators declared in this class are stored here.
     */
    @Autowired
    public SpaceUpgradeResource(DocumentActivityUpgradeService documentActivityUpgradeService,
                                WorkflowsFeatureManager workflowsFeatureManager,
                                @ComponentImport PermissionManager permissionManager,
                                @ComponentImport SpaceManager spaceManager,
                                SpaceUpgradeManager spaceUpgradeManager,
                                @ComponentImport AccessModeService accessModeService,
                                @ComponentImport PageManager pageManager,
                                ComalaI18nBean comalaI18nBean) {
        super(permissionManager, spaceManager, workflowsFeatureManager, pageManager, comalaI18nBean);
        this.documentActivityUpgradeService = documentActivityUpgradeService;
        this.spaceUpgradeManager = spaceUpgradeManager;
        this.accessModeService = accessModeService;
    }

    /**
     * Returns one page of the global report. Because start and limit are primitive ints, omitting
     * either from the query yields 0 for it, and both are passed unchanged to the service. The
     * metadata built later carries start, limit and hasMore back so the client can request the
     * next page.
     */
    @GET
    @Path("/report")
    @PermissionRequired("ADMINISTER")
    @ApiOperation(value = "Retrieves the upgrade report, giving the information about the spaces with workflows and their respective statistics.",
            response = RestUpgradeResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "The upgrade report is generated and returned."),
            @ApiResponse(code = 500, message = "Something went wrong, unable to retrieve space upgrade report."),
            @ApiResponse(code = 401, message = "The application has no permission over this method"),
            @ApiResponse(code = 403, message = "The given user does not have access."),
    })
    public Response getUpgradesReport(@QueryParam("start") int start, @QueryParam("limit") int limit) {
        // A plain RestCommand, not bound to a space, because the report covers all spaces.
        return new RestCommand() {
            @Override
            public Response doExecute() {
                try {
                    // A null result is tolerated: buildUpgradeReportingResponse then returns an
                    // empty list, empty metadata and readOnlyMode false.
                    final Upgrade upgrade = documentActivityUpgradeService.getUpgradeData(start, limit);
                    return Response.ok()
                            .entity(buildUpgradeReportingResponse(upgrade))
                            .type(MediaType.APPLICATION_JSON)
                            .build();
                } catch (Exception e) {
                    // Any failure, including one raised while building the response, ends here.
                    // The client gets a 500 whose JSON body holds the numeric status and a
                    // localized message, never the exception text.
                    log.error("Unable to retrieve space upgrade report.", e);
                    JSONObject error = new JSONObject();
                    error.put("status", INTERNAL_SERVER_ERROR.getStatusCode());
                    error.put("message", comalaI18nBean.getText("brineren.upgrade.checks.reporting.error"));
                    return Response.status(INTERNAL_SERVER_ERROR).entity(error.toString()).type(MediaType.APPLICATION_JSON).build();
                }
            }
        }.execute();
    }

    /**
     * Reports the upgrade or pre-check status of one space, in the same RestSpaceUpgradeTask shape
     * that /run returns per space.
     */
    @GET
    @Path("/status/{spaceKey}")
    @PermissionRequired("ADMINISTER")
    @ApiOperation(value = "Retrieves the space upgrade/pre-check status of the space provided.",
            response = RestSpaceUpgradeTask.class)
    @ApiResponses(value = {
                    @ApiResponse(code = 200, message = "The space upgrade/pre-check status is returned."),
                    @ApiResponse(code = 500, message = "Something went wrong, Unable to retrieve the space pre-check status."),
                    @ApiResponse(code = 401, message = "The application has no permission over this method"),
                    @ApiResponse(code = 403, message = "The given user does not have access."),
    })
    public Response getSpaceUpgradeStatus(@ApiParam(value = "Space key to get upgrade/pre-check data", required = true, example = "spacekey") @PathParam("spaceKey") String spaceKey) {
        // RestSpaceCommand is constructed with the path's space key, and doExecute reads the Space
        // back through getValidationTarget.
        return new RestSpaceCommand(spaceKey) {
            @Override
            public Response doExecute() {
                try {
                    final Space space = (Space) getValidationTarget();
                    final UpgradeTask upgradeTask = documentActivityUpgradeService.getSpaceUpgrade(space);
                    return Response.ok()
                            .entity(buildUpgradeTaskResponse(space, upgradeTask))
                            .type(MediaType.APPLICATION_JSON)
                            .build();
                } catch (Exception e) {
                    log.error("Unable to retrieve the space pre-check status.", e);
                    JSONObject error = new JSONObject();
                    error.put("status", INTERNAL_SERVER_ERROR.getStatusCode());
                    error.put("message", comalaI18nBean.getText("brineren.upgrade.checks.reporting.error"));
                    return Response.status(INTERNAL_SERVER_ERROR).entity(error.toString()).type(MediaType.APPLICATION_JSON).build();
                }
            }
        }.execute();
    }

    /**
     * Launches upgrade or pre-check tasks for several spaces in one call. The isUpgrade flag
     * chooses between a real upgrade and a pre-check, and only the real upgrade requires read-only
     * access mode.
     */
    @POST
    @Path("/run")
    @PermissionRequired("ADMINISTER")
    @ReadOnlyAccessAllowed
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Run the space upgrade/pre-check task given a list of space keys to upgrade",
            response = RestSpaceUpgradeRunResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "The upgrade task is running for the list of given spaces."),
            @ApiResponse(code = 500, message = "Something went wrong, unable to run the space upgrade task."),
            @ApiResponse(code = 400, message = "The given space key does not exist."),
            @ApiResponse(code = 401, message = "The application has no permission over this method"),
            @ApiResponse(code = 403, message = "The given user does not have access."),
    })
    public Response runSpaceUpgrade(@ApiParam(name = "Space Upgrade request") RestSpaceUpgradeRunRequest spaceUpgradeRun) {
        return new RestCommand() {
            @Override
            public Response doExecute() {
                try {
                    // Example: isUpgrade true while read-only mode is off returns 403 with no
                    // body. isUpgrade false skips this check, so pre-checks run whatever the
                    // access mode.
                    if (spaceUpgradeRun.isUpgrade() && !accessModeService.isReadOnlyAccessModeEnabled()) {
                        return Response.status(FORBIDDEN).build();
                    }
                    // A null or empty key list falls through to a bare 400 with no body.
                    if (spaceUpgradeRun.getSpaceKeys() != null && !spaceUpgradeRun.getSpaceKeys().isEmpty()) {
                        // All keys are resolved before any task starts. For example, keys A and a
                        // missing B return 400 naming B, and launch nothing, not even A's task.
                        List<Space> spaces = new ArrayList<>(); // fail fast
                        for (String key : spaceUpgradeRun.getSpaceKeys()) {
                            Space space = spaceManager.getSpace(key);
                            if (space == null) {
                                return Response.status(BAD_REQUEST).entity("The space key " + key + " does not exist").build();
                            }
                            spaces.add(space);
                        }

                        List<RestSpaceUpgradeTask> preChecks = new ArrayList<>();
                        spaces.forEach(space -> {
                            // Each launched task is tagged with its space key. Results keep the
                            // order of the submitted keys because spaces was filled in that order.
                            RestSpaceUpgradeTask restSpaceUpgradeTask = buildUpgradeTaskResponse(space, spaceUpgradeManager.launchSpaceUpgradeTask(space, spaceUpgradeRun.isUpgrade()));
                            preChecks.add(restSpaceUpgradeTask);
                        });
                        return Response.ok()
                                .entity(buildUpgradeRunResponse(preChecks))
                                .type(MediaType.APPLICATION_JSON)
                                .build();
                    } else {
                        return Response.status(BAD_REQUEST).build();
                    }
                } catch (Exception ex) {
                    // Also catches a failure partway through the launch loop. Tasks already
                    // launched for earlier spaces are not cancelled here, and the client sees only
                    // the 500.
                    log.error("Unable to run the space upgrade/pre-check task.", ex);
                    JSONObject error = new JSONObject();
                    error.put("status", INTERNAL_SERVER_ERROR.getStatusCode());
                    error.put("message", comalaI18nBean.getText("brineren.upgrade.checks.reporting.error"));
                    return Response.status(INTERNAL_SERVER_ERROR).entity(error.toString()).type(MediaType.APPLICATION_JSON).build();
                }
            }
        }.execute();
    }

    /**
     * Runs an upgrade or pre-check for a single page. Unlike /run, read-only mode is not checked;
     * a real content upgrade is instead tied to the state of the page's space.
     */
    @POST
    @Path("/content/run")
    @PermissionRequired("ADMINISTER")
    @ReadOnlyAccessAllowed
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Run the content upgrade/pre-check task given a content id (Read Only Mode is not required)",
            response = RestContentUpgradeRunResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "The content upgrade/pre-check task has been executed successfully."),
            @ApiResponse(code = 400, message = "The content id parameter is not provided or the space to which the page belongs to is not upgraded."),
            @ApiResponse(code = 401, message = "The application has no permission over this method."),
            @ApiResponse(code = 403, message = "The given user does not have access."),
            @ApiResponse(code = 404, message = "The given content id does not exist."),
            @ApiResponse(code = 500, message = "Something went wrong, unable to run the content upgrade/pre-check task."),
            })
    public Response runContentUpgrade(@ApiParam(name = "Page Upgrade request") RestContentUpgradeRunRequest contentUpgradeRun) {
        return new RestCommand() {
            @Override
            public Response doExecute() {
                try {
                    // Checks run in this order: a missing id gives 400, an unknown id gives 404,
                    // and only then is the space state consulted.
                    if (contentUpgradeRun.getContentId() == null) {
                        return Response.status(BAD_REQUEST).entity("Content id parameter has to be provided").build();
                    }
                    final AbstractPage content = pageManager.getAbstractPage(contentUpgradeRun.getContentId());
                    if (content == null) {
                        return Response.status(NOT_FOUND).entity("The content with id " + contentUpgradeRun.getContentId() + " does not exist").build();
                    }
                    //check first space status, if space done only that the content can upgrade
                    final Space space = content.getSpace();
                    // The space's task status decides eligibility, so it is read before anything
                    // is launched for the page.
                    UpgradeTask upgradeTask = documentActivityUpgradeService.getSpaceUpgrade(space);
                    // Only the upgrade case is blocked. With isUpgrade false a pre-check proceeds
                    // whatever the space status. With isUpgrade true, any space status other than
                    // UPGRADE_SUCCESS returns 400.
                    if (!Status.UPGRADE_SUCCESS.equals(upgradeTask.getStatus()) && contentUpgradeRun.isUpgrade()) {
                        return Response.status(BAD_REQUEST).entity("The content space which the page with id " + content.getId() + " belongs to is not upgraded").type(MediaType.APPLICATION_JSON).build();
                    }
                    // The returned ContentUpgrade is reduced to content id, support data and the
                    // status value.
                    ContentUpgrade contentUpgrade = spaceUpgradeManager.launchContentUpgradeTask(content, contentUpgradeRun.isUpgrade());
                    return Response.ok()
                            .entity(buildContentUpgradeResponse(contentUpgrade))
                            .type(MediaType.APPLICATION_JSON)
                            .build();
                } catch (Exception ex) {
                    log.error("Unable to run the content upgrade/pre-check task.", ex);
                    JSONObject error = new JSONObject();
                    error.put("status", INTERNAL_SERVER_ERROR.getStatusCode());
                    error.put("message", comalaI18nBean.getText("brineren.upgrade.checks.reporting.error"));
                    return Response.status(INTERNAL_SERVER_ERROR).entity(error.toString()).type(MediaType.APPLICATION_JSON).build();
                }
            }
        }.execute();
    }

    /**
     * Cancels a space's running task only when it is the kind the request names, upgrade or
     * pre-check.
     */
    @POST
    @Path("/cancel")
    @PermissionRequired("ADMINISTER")
    @ReadOnlyAccessAllowed
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Cancels the running space upgrade/pre-check task for the space provided")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Upgrade task successfully cancelled"),
            @ApiResponse(code = 404, message = "There is no upgrade process for the given space"),
            @ApiResponse(code = 500, message = "Something went wrong, unable to cancel the space upgrade task."),
            @ApiResponse(code = 401, message = "The application has no permission over this method"),
            @ApiResponse(code = 403, message = "The given user does not have access."),
    })
    public Response cancelSpaceUpgrade(@ApiParam(name = "Space Upgrade/Pre-check task cancel request") RestSpaceUpgradeCancelRequest spaceUpgradeCancel) {
        return new RestSpaceCommand(spaceUpgradeCancel.getSpaceKey()) {
            @Override
            public Response doExecute() {
                try {
                    final Space space = (Space) getValidationTarget();
                    UpgradeTask upgradeTask = documentActivityUpgradeService.getSpaceUpgrade(space);
                    // getInProgressStatus maps the isUpgrade flag to the in-progress status for
                    // that kind of task. For example, cancelling a pre-check while an upgrade is
                    // running does not match and gives 404, as does a space with nothing running.
                    if (Status.getInProgressStatus(spaceUpgradeCancel.isUpgrade()).equals(upgradeTask.getStatus())) {
                        // The same flag is passed on so the manager cancels the matching kind of
                        // task.
                        spaceUpgradeManager.cancelSpaceUpgradeTask(space, spaceUpgradeCancel.isUpgrade());
                        return Response.ok().build();
                    } else {
                        return Response.status(NOT_FOUND).build();
                    }
                } catch (Exception e) {
                    log.error("Unable to cancel the space upgrade/pre-check status.", e);
                    JSONObject error = new JSONObject();
                    error.put("status", INTERNAL_SERVER_ERROR.getStatusCode());
                    error.put("message", comalaI18nBean.getText("brineren.upgrade.checks.reporting.error"));
                    return Response.status(INTERNAL_SERVER_ERROR).entity(error.toString()).type(MediaType.APPLICATION_JSON).build();
                }
            }
        }.execute();
    }

    /**
     * Starts a revert of a space's upgrade. As with a real upgrade, it is refused with 403 unless
     * read-only access mode is on. It takes a single key, unlike /run.
     */
    @POST
    @Path("/revert")
    @PermissionRequired("ADMINISTER")
    @ReadOnlyAccessAllowed
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Revert the space upgrade task given the space key of and upgraded space",
            response = RestSpaceRevertUpgradeResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "The revert task is running for the given space."),
            @ApiResponse(code = 500, message = "Something went wrong, unable to run the space revert task."),
            @ApiResponse(code = 400, message = "The given space key does not exist."),
            @ApiResponse(code = 401, message = "The application has no permission over this method"),
            @ApiResponse(code = 403, message = "The given user does not have access."),
    })
    public Response revertSpaceUpgrade(@ApiParam(name = "Revert Space Upgrade request") RestSpaceRevertUpgradeRequest request) {
        return new RestCommand() {
            @Override
            public Response doExecute() {
                try {
                    if (!accessModeService.isReadOnlyAccessModeEnabled()) {
                        return Response.status(FORBIDDEN).build();
                    }
                    // A null or empty key gives a bare 400; a key with no matching space gives 400
                    // with a message naming it.
                    if (request.getSpaceKey() != null && !request.getSpaceKey().isEmpty()) {
                        Space space = spaceManager.getSpace(request.getSpaceKey());
                        if (space == null) {
                            return Response.status(BAD_REQUEST).entity("The space key " + request.getSpaceKey() + " does not exist").build();
                        }
                        // The launched revert task is wrapped in the same RestSpaceUpgradeTask
                        // shape as upgrade tasks, then placed in the revert response.
                        RestSpaceUpgradeTask restSpaceRevertTask = buildRevertTaskResponse(space, spaceUpgradeManager.launchSpaceRevertTask(space));
                        return Response.ok()
                                .entity(buildRevertRunResponse(restSpaceRevertTask))
                                .type(MediaType.APPLICATION_JSON)
                                .build();
                    }
                    return Response.status(BAD_REQUEST).build();
                } catch (Exception ex) {
                    log.error("Unable to run the space  revert upgrade task.", ex);
                    JSONObject error = new JSONObject();
                    error.put("status", INTERNAL_SERVER_ERROR.getStatusCode());
                    error.put("message", comalaI18nBean.getText("brineren.upgrade.checks.reporting.error"));
                    return Response.status(INTERNAL_SERVER_ERROR).entity(error.toString()).type(MediaType.APPLICATION_JSON).build();
                }
            }
        }.execute();
    }

    /**
     * Downloads the support file for one space as an attachment. It uses a plain RestCommand and
     * resolves the key itself with spaceManager, so an unknown key gives 400.
     */
    @GET
    @Path("/support/{spaceKey}")
    @PermissionRequired("ADMINISTER")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Support file is generated and returned"),
            @ApiResponse(code = 400, message = "Space key is null or does not exist"),
            @ApiResponse(code = 403, message = "User is not administrator"),
            @ApiResponse(code = 404, message = "No support package content"),
            @ApiResponse(code = 500, message = "Cannot generate support data"),
            @ApiResponse(code = 401, message = "The application has no permission over this method")
    })
    @ApiOperation(value = "Get support file for the document activity upgrade")
    public Response getSupportFile(@ApiParam(value = "Space key to get upgrade/pre-check support package file", required = true, example = "spacekey") @PathParam("spaceKey") String spaceKey) {
        return new RestCommand() {
            @Override
            public Response doExecute() {
                try {
                    // A null spaceKey gives a bare 400 before any lookup.
                    if (spaceKey == null) {
                        return Response.status(BAD_REQUEST).build();
                    }

                    final Space space = spaceManager.getSpace(spaceKey);
                    if (space == null) {
                        return Response.status(BAD_REQUEST).entity("The space key " + spaceKey + " does not exist").build();
                    }

                    // Only the path is obtained here; the file's bytes are not read until the
                    // response body is written.
                    final java.nio.file.Path supportFile = documentActivityUpgradeService.getSupportFile(space);
                    // The lambda copies the file into the response stream when the container
                    // writes the entity. That happens after doExecute has returned, so errors
                    // raised during the copy do not reach the catch blocks below.
                    final StreamingOutput stream = output -> Files.copy(supportFile, output);

                    // Content-Length comes from Files.size, which needs the file to exist now. A
                    // missing file throws NoSuchFileException here and becomes 404. The path's
                    // file name becomes the download name.
                    return Response
                            .ok(stream, MediaType.APPLICATION_OCTET_STREAM)
                            .header("Content-Length", String.valueOf(Files.size(supportFile)))
                            .header("Content-Disposition", "attachment; filename=" + supportFile.getFileName().toString())
                            .build();
                } catch (NoSuchFileException e) {
                    // NoSuchFileException is caught before the general Exception, so an absent
                    // support file yields 404 with a localized message instead of 500.
                    log.error(e.getMessage(), e);
                    JSONObject error = new JSONObject();
                    error.put("status", NOT_FOUND.getStatusCode());
                    error.put("message", comalaI18nBean.getText("brineren.awp.global.workflows.upgrade.checks.reporting.support.error"));
                    return Response.status(NOT_FOUND).entity(error.toString()).type(MediaType.APPLICATION_JSON).build();
                } catch (Exception e) {
                    // Other failures return 500 with the exception's own message, or a fixed
                    // fallback text when it has none. The other endpoints always send a localized
                    // message instead.
                    log.error(e.getMessage(), e);
                    JSONObject error = new JSONObject();
                    error.put("status", INTERNAL_SERVER_ERROR.getStatusCode());
                    error.put("message", e.getMessage() != null ? e.getMessage() : "Internal server error");
                    return Response.status(INTERNAL_SERVER_ERROR).entity(error.toString()).type(MediaType.APPLICATION_JSON).build();
                }
            }
        }.execute();
    }

    /**
     * Wraps the per-space task list, in request order, as the /run response.
     */
    private RestSpaceUpgradeRunResponse buildUpgradeRunResponse(List<RestSpaceUpgradeTask> preChecks) {
        RestSpaceUpgradeRunResponse restSpaceUpgradeRunResponse = new RestSpaceUpgradeRunResponse();
        restSpaceUpgradeRunResponse.setUpgradeTasks(preChecks);
        return restSpaceUpgradeRunResponse;
    }

    /**
     * Single-task counterpart used by /revert.
     */
    private RestSpaceRevertUpgradeResponse buildRevertRunResponse(RestSpaceUpgradeTask task) {
        RestSpaceRevertUpgradeResponse response = new RestSpaceRevertUpgradeResponse();
        response.setRevertTask(task);
        return response;
    }

    /**
     * Copies the task into its REST form, then sets the key from the given Space rather than from
     * the task.
     */
    private RestSpaceUpgradeTask buildUpgradeTaskResponse(Space space, UpgradeTask upgradeTask) {
        RestSpaceUpgradeTask restSpaceUpgradeTask = new RestSpaceUpgradeTask(upgradeTask);
        restSpaceUpgradeTask.setSpaceKey(space.getKey());
        return restSpaceUpgradeTask;
    }

    /**
     * Same mapping as buildUpgradeTaskResponse, kept separate for revert tasks. Both yield a
     * RestSpaceUpgradeTask keyed by space.
     */
    private RestSpaceUpgradeTask buildRevertTaskResponse(Space space, UpgradeTask revertTask) {
        RestSpaceUpgradeTask restSpaceUpgradeTask = new RestSpaceUpgradeTask(revertTask);
        restSpaceUpgradeTask.setSpaceKey(space.getKey());
        return restSpaceUpgradeTask;
    }

    /**
     * Maps the domain report to REST form and tolerates a null report: the list stays empty,
     * metadata is built from null, and readOnlyMode becomes false.
     */
    private RestUpgradeResponse buildUpgradeReportingResponse(Upgrade upgradeData) {
        RestUpgradeResponse response = new RestUpgradeResponse();

        List<RestSpaceUpgrade> restSpaceUpgrades = new ArrayList<>();
        if (upgradeData != null) {
            final List<SpaceUpgrade> spaceUpgrades = upgradeData.getSpaceUpgrades();
            // Each SpaceUpgrade becomes one RestSpaceUpgrade in the order the service listed them.
            for (SpaceUpgrade spaceUpgrade : spaceUpgrades) {
                final RestSpaceUpgrade restSpaceUpgrade = new RestSpaceUpgrade(spaceUpgrade);
                restSpaceUpgrades.add(restSpaceUpgrade);
            }
        }

        response.setRestUpgradeMetadata(buildUpgradeReportingMetadata(upgradeData != null ? upgradeData.getUpgradeMetadata() : null));
        response.setRestSpaceUpgradeList(restSpaceUpgrades);
        response.setReadOnlyMode(upgradeData != null && upgradeData.isReadOnlyMode());
        return response;
    }

    /**
     * Field-by-field copy. On null input it returns an empty RestUpgradeMetadata with default
     * values rather than null, so the report always carries a metadata object.
     */
    private RestUpgradeMetadata buildUpgradeReportingMetadata(UpgradeMetadata upgradeMetadata) {
        RestUpgradeMetadata restUpgradeMetadata = new RestUpgradeMetadata();
        if (upgradeMetadata != null) {
            restUpgradeMetadata.setHighestNumPagesWithWorkflowPerSpace(upgradeMetadata.getHighestNumPagesWithWorkflowPerSpace());
            restUpgradeMetadata.setMedianPagesWithWorkflowPerSpace(upgradeMetadata.getMedianPagesWithWorkflowPerSpace());
            restUpgradeMetadata.setTotalSpaces(upgradeMetadata.getTotalSpaces());
            restUpgradeMetadata.setTotalSpacesChecked(upgradeMetadata.getTotalSpacesChecked());
            restUpgradeMetadata.setTotalSpacesUpgraded(upgradeMetadata.getTotalSpacesUpgraded());
            restUpgradeMetadata.setLatestSpaceUpgraded(upgradeMetadata.getLatestSpaceUpgraded());
            restUpgradeMetadata.setTotalSpacesWithHistory(upgradeMetadata.getTotalSpacesWithHistory());
            restUpgradeMetadata.setTotalPagesWithHistory(upgradeMetadata.getTotalPagesWithHistory());
            restUpgradeMetadata.setTotalDocActivityEntries(upgradeMetadata.getTotalDocActivityEntries());
            restUpgradeMetadata.setTotalSpacesNeedUpgrade(upgradeMetadata.getTotalSpacesNeedUpgrade());
            // start, limit and hasMore are taken from the service's metadata, not from the query
            // parameters, so they show the paging the service actually applied.
            restUpgradeMetadata.setStart(upgradeMetadata.getStart());
            restUpgradeMetadata.setLimit(upgradeMetadata.getLimit());
            restUpgradeMetadata.setHasMore(upgradeMetadata.isHasMore());
        }
        return restUpgradeMetadata;
    }

    /**
     * Flattens ContentUpgrade for the client, sending the status as its getValue() form. A null
     * status would throw here and surface as the caller's 500.
     */
    private RestContentUpgradeRunResponse buildContentUpgradeResponse(ContentUpgrade contentUpgrade) {
        RestContentUpgradeRunResponse restContentUpgradeRunResponse = new RestContentUpgradeRunResponse();
        restContentUpgradeRunResponse.setContentId(contentUpgrade.getContentId());
        restContentUpgradeRunResponse.setSupport(contentUpgrade.getSupport());
        restContentUpgradeRunResponse.setStatus(contentUpgrade.getStatus().getValue());
        return restContentUpgradeRunResponse;
    }
}
