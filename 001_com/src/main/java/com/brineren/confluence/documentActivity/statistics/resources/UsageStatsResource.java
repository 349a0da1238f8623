/*
 * Serves three POST endpoints that report the maximum, minimum or average elapsed time as a
 * Double: for an approval, for time spent in a state, and for the time an assignee took to
 * approve. Each endpoint wraps its work in an anonymous RestWorkflowCommand. Its doExecute
 * validates the JSON body, builds a statistics filter and dispatches on the parsed
 * UsageStatsTimeEstimation to ApprovalStatsService or StateStatsService. Validation failures map
 * to 400, WorkflowException to 403 and any other exception to 500, each with the exception message
 * as the body. The state and assignee paths share the spaces field, so their validateRequest
 * overload must run before the matching getter that reads it.
 */
package com.brineren.confluence.documentActivity.statistics.resources;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowVisibilityPermissionsRequired;
import com.brineren.confluence.documentActivity.statistics.resources.model.ApprovalUsageStatsRequest;
import com.brineren.confluence.documentActivity.statistics.resources.model.AssigneeUsageStatsRequest;
import com.brineren.confluence.documentActivity.statistics.resources.model.StateUsageStatsRequest;
import com.brineren.confluence.documentActivity.statistics.resources.model.UsageStatsTimeEstimation;
import com.brineren.confluence.documentActivity.statistics.validator.UsageStatsValidator;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.util.RestWorkflowCommand;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.model.statistics.ApprovalStatsFilter;
import com.brineren.workflow.model.statistics.StateStatsFilter;
import com.brineren.workflow.statistics.ApprovalStatsService;
import com.brineren.workflow.statistics.StateStatsService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import static java.util.Objects.requireNonNull;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

/**
 * The base class holds permissionManager, spaceManager, pageManager and workflowsFeatureManager,
 * as the constructors show by passing them to super; each endpoint hands three of them, plus
 * workflowPermissionManager, to RestWorkflowCommand.
 */
@Api(value = "/documentactivity", produces = APPLICATION_JSON)
@Path("/documentactivity/usage")
public class UsageStatsResource extends AbstractUsageStatsResource {

    private static final Logger log = LoggerFactory.getLogger(UsageStatsResource.class);
    /**
     * Holds the Space objects returned by statsValidator.validateSpaces during the latest state or
     * assignee validation, and getTimeInState and getTimeByAssignee turn them into space keys. As
     * an instance field, its value outlives a single call on this resource object, and the
     * approval endpoint never reads it.
     */
    private List<Space> spaces;
    private final ApprovalStatsService approvalStatsService;
    private final StateStatsService stateStatsService;
    private final UsageStatsValidator statsValidator;
    private final WorkflowPermissionManager workflowPermissionManager;

    /**
     * The no-arg constructor fetches the four collaborators from PluginContainerManager instead of
     * receiving them, and relies on the no-arg super() for the inherited managers.
     */
    @Inject
    public UsageStatsResource() {
        super();

        this.approvalStatsService = PluginContainerManager.getComponent(ApprovalStatsService.class);
        this.stateStatsService = PluginContainerManager.getComponent(StateStatsService.class);
        this.statsValidator = PluginContainerManager.getComponent(UsageStatsValidator.class);
        this.workflowPermissionManager = PluginContainerManager.getComponent(WorkflowPermissionManager.class);
    }

    @Autowired
    public UsageStatsResource(@ComponentImport PermissionManager permissionManager,
            @ComponentImport SpaceManager spaceManager, @ComponentImport PageManager pageManager,
            WorkflowsFeatureManager workflowsFeatureManager,
            ApprovalStatsService approvalStatsService,
            StateStatsService stateStatsService,
            UsageStatsValidator statsValidator,
            WorkflowPermissionManager workflowPermissionManager) {

        super(permissionManager, spaceManager, pageManager, workflowsFeatureManager);

        this.approvalStatsService = approvalStatsService;
        this.stateStatsService = stateStatsService;
        this.statsValidator = statsValidator;
        this.workflowPermissionManager = workflowPermissionManager;
    }

    @POST
    @Path("/approval")
    @WorkflowVisibilityPermissionsRequired
    @ReadOnlyAccessAllowed
    @Produces(APPLICATION_JSON)
    @Consumes(APPLICATION_JSON)
    @ApiOperation(value = "Retrieves the time elapsed for a specific approval related to the specified operation: maximum (max), minimum (min) and average (avg).",
            responseReference = "Double value of the time in millis")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "The time estimation was retrieved successfully."),
            @ApiResponse(code = 400, message = "Validation error of the input body"),
            @ApiResponse(code = 401, message = "Client is not authenticated"),
            @ApiResponse(code = 403, message = "The given user does not have access."),
            @ApiResponse(code = 500, message = "Exception when trying to retrieve usage estimation.") })

    public Response getTimeForSpecificApproval(@ApiParam(value = "Request for the time spent for specific approval", required = true)
                                                       ApprovalUsageStatsRequest request) {
        // The body's space keys go to execute, or null when the body is absent, so building the
        // call never dereferences a null request; if doExecute runs, its validation then rejects
        // the null body as 400.
        return new RestWorkflowCommand(workflowsFeatureManager, permissionManager, workflowPermissionManager, spaceManager) {
            @Override
            public Response doExecute() {

                // The catch order matters. IllegalArgumentException from validation gives 400 and
                // WorkflowException gives 403, while the final Exception catch turns anything
                // else, including a NullPointerException, into 500 with its message.
                try {
                    // Validation must come first, because getTimeForApproval calls requireNonNull
                    // on the parsed estimation and relies on it being non-null.
                    validateSpecificApprovalRequest(request);
                    return Response.ok().entity(getTimeForApproval(request)).type(APPLICATION_JSON).build();
                } catch (IllegalArgumentException e) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
                } catch (WorkflowException e) {
                    return Response.status(Response.Status.FORBIDDEN).entity(e.getMessage()).build();
                } catch (Exception e) {
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
                }
            }
        }.execute(request != null ? request.getSpaceKeys() : null);
    }

    /**
     * Checks only the body, the approval name and the estimation mode, and never calls
     * statsValidator, so space keys and dates reach the filter unchecked. For example, a body with
     * an approvalName of only spaces fails isNotBlank and yields 400 with the approval-name
     * message.
     */
    private void validateSpecificApprovalRequest(ApprovalUsageStatsRequest request) throws WorkflowException {
        if (request == null) {
            throw new IllegalArgumentException("Invalid request");
        }

        if (!StringUtils.isNotBlank(request.getApprovalName())) {
            throw new IllegalArgumentException("Approval name field is a required field for this usage report");
        }

        // The mode passes when UsageStatsTimeEstimation.parse returns non-null for the request
        // string; any string for which parse returns null fails here as 400.
        if (Objects.isNull(UsageStatsTimeEstimation.parse(request.getUsageTimeEstimation()))) {
            throw new IllegalArgumentException("Time estimation mode is a required field for this usage report");
        }
    }

    /**
     * Builds the filter straight from the request, including its raw space keys, then picks the
     * service call by mode. MAX and MIN results are cast to double so that every branch yields a
     * Double, and AVG is returned as given.
     */
    private Double getTimeForApproval(ApprovalUsageStatsRequest request) throws WorkflowException {

        ApprovalStatsFilter filter = ApprovalStatsFilter.builder()
                .approvalName(request.getApprovalName())
                .stateName(request.getStateName())
                .spaceKeys(request.getSpaceKeys())
                .fromDate(request.getFromDate())
                .toDate(request.getToDate()).build();

        switch (requireNonNull(UsageStatsTimeEstimation.parse(request.getUsageTimeEstimation()))) {
            case MAX:
                return (double)approvalStatsService.getMaximumTimeElapsedForApproval(filter);
            case MIN:
                return (double)approvalStatsService.getMinimumTimeElapsedForApproval(filter);
            case AVG:
                return approvalStatsService.getAverageTimeElapsedForApproval(filter);
        }
        // Reached only if the parsed mode matches none of MAX, MIN or AVG; the response then
        // carries 0.0.
        return 0.00;
    }

    @POST
    @Path("/state")
    @WorkflowVisibilityPermissionsRequired
    @ReadOnlyAccessAllowed
    @Produces(APPLICATION_JSON)
    @Consumes(APPLICATION_JSON)
    @ApiOperation(value = "Retrieves the maximum/minimum/average time spent in a certain state.", response = Double.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "A time estimation was retrieved successfully"),
            @ApiResponse(code = 400, message = "Validation error of the input body"),
            @ApiResponse(code = 401, message = "Client is not authenticated"),
            @ApiResponse(code = 403, message = "User has not workflow visibility permissions"),
            @ApiResponse(code = 500, message = "Exception when trying to retrieve usage estimation") })
    public Response getUsageTimeInState(@ApiParam(
            name = "Document activity time spent in a certain state request") StateUsageStatsRequest request) {

        // Uses the same command wrapper and status mapping as the approval endpoint, but the
        // success response sets no explicit type and relies on @Produces.
        return new RestWorkflowCommand(workflowsFeatureManager, permissionManager, workflowPermissionManager, spaceManager) {
            @Override
            public Response doExecute() {

                try {

                    validateRequest(request);
                    // getTimeInState reads the spaces field that validateRequest has just set, so
                    // the two calls must stay in this order.
                    return Response.ok().entity(getTimeInState(request)).build();
                } catch (IllegalArgumentException e) {

                    return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
                } catch (WorkflowException e) {
                    return Response.status(Response.Status.FORBIDDEN).entity(e.getMessage()).build();
                } catch (Exception e) {
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
                }
            }
        }.execute(request != null ? request.getSpaceKeys() : null);
    }

    /**
     * The state name is checked first, whatever the mode. The mode check compares the raw string
     * with each constant's getValue rather than using parse, so only an exact match passes. A null
     * or any other string throws IllegalArgumentException, giving 400.
     */
    private void validateRequest(StateUsageStatsRequest request) throws WorkflowException {

        if (request == null) {
            throw new IllegalArgumentException("Invalid request");
        }

        statsValidator.validateState(request.getStateName());

        if (request.getUsageTimeEstimation() != null && Arrays.stream(UsageStatsTimeEstimation.values())
                .map(UsageStatsTimeEstimation::getValue)
                .collect(Collectors.toList())
                .contains(request.getUsageTimeEstimation())) {
            // Stores the validated Space objects in the shared field for getTimeInState; this
            // assignment is reached only once the mode has passed.
            spaces = statsValidator.validateSpaces(request.getSpaceKeys());

            // validateDates is called when either bound is given, so a one-sided range reaches it
            // with the other side null; with both bounds absent, no date check runs.
            if (request.getToDate() != null || request.getFromDate() != null) {
                statsValidator.validateDates(request.getFromDate(), request.getToDate());
            }
        } else {

            throw new IllegalArgumentException("Time estimation mode is a required field for this usage report");
        }
    }

    /**
     * Uses space keys taken from the Space objects set during validation, not the request's raw
     * keys. For example, if validation returned two spaces, the filter gets their two keys in that
     * order, and a null field gives a null key list.
     */
    private Double getTimeInState(StateUsageStatsRequest request) throws WorkflowException {
        StateStatsFilter filter = new StateStatsFilter().toBuilder()
                .stateName(request.getStateName())
                .spaceKeys(spaces != null ?spaces.stream().map(Space::getKey).collect(Collectors.toList()): null)
                .fromDate(request.getFromDate())
                .toDate(request.getToDate())
                .build();

        // requireNonNull turns a null parse into a NullPointerException, which doExecute reports
        // as 500. The default branch throws WorkflowException, which the caller maps to 403.
        switch (requireNonNull(UsageStatsTimeEstimation.parse(request.getUsageTimeEstimation()))) {
            case MAX:
                return (double)stateStatsService.getMaximumTimeElapsedInState(filter);
            case MIN:
                return (double)stateStatsService.getMinimumTimeElapsedInState(filter);
            case AVG:
                return stateStatsService.getAverageTimeElapsedInState(filter);
            default:
                throw new WorkflowException("Invalid usage estimation");
        }
    }

    @POST
    @Path("/assignee")
    @WorkflowVisibilityPermissionsRequired
    @ReadOnlyAccessAllowed
    @Produces(APPLICATION_JSON)
    @Consumes(APPLICATION_JSON)
    @ApiOperation(value = "Retrieves the maximum/minimum/average time spent by an assignee to approve a workflow.",
            response = Double.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "A time estimation was retrieved successfully"),
            @ApiResponse(code = 400, message = "Validation error of the input body"),
            @ApiResponse(code = 401, message = "Client is not authenticated"),
            @ApiResponse(code = 403, message = "User has not workflow visibility permissions"),
            @ApiResponse(code = 500, message = "Exception when trying to retrieve usage estimation") })
    public Response getUsageTimeByAssignee(@ApiParam(name = "Time spent by an assignee to approve a workflow request") AssigneeUsageStatsRequest request) {

        // Follows the same validate-then-compute order, since getTimeByAssignee also reads the
        // spaces field set during validation.
        return new RestWorkflowCommand(workflowsFeatureManager, permissionManager, workflowPermissionManager, spaceManager) {
            @Override
            public Response doExecute() {

                try {
                    validateRequest(request);
                    return Response.ok().entity(getTimeByAssignee(request)).build();
                } catch (IllegalArgumentException e) {

                    return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
                } catch (WorkflowException e) {
                    return Response.status(Response.Status.FORBIDDEN).entity(e.getMessage()).build();
                } catch (Exception e) {
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
                }
            }
        }.execute(request != null ? request.getSpaceKeys() : null);
    }

    /**
     * The assignee is always validated. State name and approval name are optional filters and go
     * to the validator only when present. An invalid mode throws IllegalArgumentException before
     * spaces is assigned, so the field keeps any earlier value.
     */
    private void validateRequest(AssigneeUsageStatsRequest request) throws WorkflowException {

        if (request == null) {
            throw new IllegalArgumentException("Invalid request");
        }
        statsValidator.validateAssignee(request.getAssignee());

        if (request.getUsageTimeEstimation() != null && Arrays.stream(UsageStatsTimeEstimation.values())
                .map(UsageStatsTimeEstimation::getValue)
                .collect(Collectors.toList())
                .contains(request.getUsageTimeEstimation())) {

            if (request.getStateName() != null) {
                statsValidator.validateState(request.getStateName());
            }

            if (request.getApprovalName() != null) {
                statsValidator.validateApprovalName(request.getApprovalName());
            }

            spaces = statsValidator.validateSpaces(request.getSpaceKeys());

            if (request.getToDate() != null || request.getFromDate() != null) {
                statsValidator.validateDates(request.getFromDate(), request.getToDate());
            }
        } else {

            throw new IllegalArgumentException("Time estimation mode is a required field for this usage report");
        }
    }

    private Double getTimeByAssignee(AssigneeUsageStatsRequest request) throws WorkflowException {
        // Combines the assignee with the optional approval and state names, and any that are
        // absent stay null in the filter. The space keys again come from the validated spaces
        // field rather than from the request.
        ApprovalStatsFilter filter = new ApprovalStatsFilter().toBuilder()
                .assignee(request.getAssignee())
                .approvalName(request.getApprovalName())
                .stateName(request.getStateName())
                .spaceKeys(spaces != null ? spaces.stream().map(Space::getKey).collect(Collectors.toList()) : null)
                .fromDate(request.getFromDate())
                .toDate(request.getToDate())
                .build();

        // Uses the same dispatch as getTimeInState but calls the assignee-approval timings of
        // ApprovalStatsService, with MAX and MIN cast to double.
        switch (requireNonNull(UsageStatsTimeEstimation.parse(request.getUsageTimeEstimation()))) {
            case MAX:
                return (double)approvalStatsService.getMaximumTimeAssigneeTookToApprove(filter);
            case MIN:
                return (double)approvalStatsService.getMinimumTimeAssigneeTookToApprove(filter);
            case AVG:
                return approvalStatsService.getAverageTimeAssigneeTookToApprove(filter);
            default:
                throw new WorkflowException("Invalid usage estimation");
        }
    }
}
