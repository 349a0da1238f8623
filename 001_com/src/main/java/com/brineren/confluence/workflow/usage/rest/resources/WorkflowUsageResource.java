/*
 * Exposes admin-only REST endpoints that start, report on, cancel and download the workflow usage
 * reports for four report types: page, space, restrictions and metadata. Each endpoint first
 * collects the annotations of the current method and passes them to the injected permission
 * validator. A permission failure becomes a 403, and other failures become a 500 whose body is the
 * HTML-escaped exception message. The type string from the request is mapped to a call on the
 * report manager, to start or cancel a report, or on the report service, to read a task or find
 * its CSV file. Tasks are wrapped in REST model objects before being returned.
 */
package com.brineren.confluence.workflow.usage.rest.resources;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.util.validators.PermissionValidator;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;
import com.brineren.confluence.workflow.usage.manager.WorkflowUsageManager;
import com.brineren.confluence.workflow.usage.rest.model.RestWorkflowsUsageCancelRequest;
import com.brineren.confluence.workflow.usage.rest.model.RestWorkflowsUsageRunRequest;
import com.brineren.confluence.workflow.usage.rest.model.RestWorkflowsUsageStatus;
import com.brineren.confluence.workflow.usage.rest.model.RestWorkflowsUsageTask;
import com.brineren.confluence.workflow.usage.rest.model.WorkflowsReport;
import com.brineren.confluence.workflow.usage.service.WorkflowsUsageReportService;
import com.brineren.confluence.workflow.usage.task.model.Status;
import com.brineren.confluence.workflow.usage.task.model.WorkflowsUsageTask;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/report/workflowsusage")
@Produces({APPLICATION_JSON})
public class WorkflowUsageResource {

    private static final Logger log = LoggerFactory.getLogger(WorkflowUsageResource.class);
    private static final String PERMISSION_VALIDATION_ERROR = "Permission validation error. {0} ";

    private final PermissionValidator permissionValidator;
    private final WorkflowUsageManager workflowUsageManager;
    private final WorkflowsUsageReportService workflowsUsageReportService;

    // The no-argument constructor looks the three collaborators up from the plugin container
    // instead of receiving them. The validator is fetched by the same bean name that the other
    // constructor's qualifier uses, so both paths get the admin validator.
    @Inject
    public WorkflowUsageResource() {
        this.permissionValidator = PluginContainerManager.getComponent("adminPermissionValidator", PermissionValidator.class);
        this.workflowUsageManager = PluginContainerManager.getComponent(WorkflowUsageManager.class);
        this.workflowsUsageReportService = PluginContainerManager.getComponent(WorkflowsUsageReportService.class);
    }

    @Autowired
    public WorkflowUsageResource(@Qualifier("adminPermissionValidator") PermissionValidator permissionValidator,
                                 WorkflowUsageManager workflowUsageManager,
                                 WorkflowsUsageReportService workflowsUsageReportService) {
        this.permissionValidator = permissionValidator;
        this.workflowUsageManager = workflowUsageManager;
        this.workflowsUsageReportService = workflowsUsageReportService;
    }

    @GET
    @Path("/status")
    @PermissionRequired("ADMINISTER")
    @ReadOnlyAccessAllowed
    public Response getWorkflowUsageReportStatus() {
        try {
            // The empty braces create an anonymous subclass inside this method. Its
            // getAllAnnotations result is what the validator checks, so the annotations on this
            // method feed the permission check.
            Collection<Annotation> annotations = new PermissionValidator.AnnotationGetterCommand()
            {
            }.getAllAnnotations();
            // Throws ApplicationPermissionException when the user lacks the required permission.
            // That skips the report lookups and ends in the 403 branch below.
            permissionValidator.validate(annotations);
            WorkflowsUsageTask pageWorkflowsUsageReportTask = workflowsUsageReportService.getPageWorkflowsUsageReportTask();
            WorkflowsUsageTask spaceWorkflowsUsageReportTask = workflowsUsageReportService.getSpaceWorkflowsUsageReportTask();
            WorkflowsUsageTask restrictionsWorkflowUsageReportTask = workflowsUsageReportService.getRestrictionsWorkflowUsageReportTask();
            WorkflowsUsageTask metadataWorkflowUsageReportTask = workflowsUsageReportService.getMetadataUsageReportTask();
            // The status bundles all four report tasks, whatever their state, into one response
            // object.
            return Response.ok(buildWorkflowUsageStatus(pageWorkflowsUsageReportTask,
                    spaceWorkflowsUsageReportTask,
                    restrictionsWorkflowUsageReportTask,
                    metadataWorkflowUsageReportTask)).
                    build();
        } catch(ApplicationPermissionException e){
            // MessageFormat puts the exception message at {0}. For example, a message "denied"
            // logs "Permission validation error. denied ".
            String warningMsg = MessageFormat.format(PERMISSION_VALIDATION_ERROR, e.getMessage());
            log.warn(warningMsg);
            // The message is HTML-escaped before it is placed in the response body, so any markup
            // in it is sent as text.
            return Response.status(Response.Status.FORBIDDEN).
                    entity(StringEscapeUtils.escapeHtml4(e.getMessage())).
                    build();
        } catch (Exception e){
            String errorMsg = "Unable to retrieve Workflow usage Report Status";
            log.error(errorMsg, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(StringEscapeUtils.escapeHtml4(e.getMessage()))
                    .build();
        }
    }

    @POST
    @Path("/run")
    @PermissionRequired("ADMINISTER")
    @ReadOnlyAccessAllowed
    @Consumes(APPLICATION_JSON)
    public Response runWorkflowUsageReport(RestWorkflowsUsageRunRequest request) {
        try {
            Collection<Annotation> annotations = new PermissionValidator.AnnotationGetterCommand()
            {
            }.getAllAnnotations();
            permissionValidator.validate(annotations);
            WorkflowsUsageTask workflowsUsageTask = launchWorkflowsUsageTask(request);
            // An unrecognised report type makes launchWorkflowsUsageTask return null, which is
            // answered with 404 rather than 400.
            if (Objects.isNull(workflowsUsageTask)) return Response.status(Response.Status.NOT_FOUND).build();
            return Response.ok(buildWorkflowsUsageTask(workflowsUsageTask)).build();
        } catch (ApplicationPermissionException e){
            String warningMsg = MessageFormat.format(PERMISSION_VALIDATION_ERROR, e.getMessage());
            log.warn(warningMsg);
            return Response.status(Response.Status.FORBIDDEN).
                    entity(StringEscapeUtils.escapeHtml4(e.getMessage())).
                    build();
        } catch (Exception e) {
            // The type is read again here so the log says which report failed to start.
            String errorMsg = MessageFormat.format("Unable to run workflow usage report for this type: {0}", request.getType());
            log.error(errorMsg, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(StringEscapeUtils.escapeHtml4(e.getMessage()))
                    .build();
        }
    }

    // Maps the request type to the matching launch call; the values must match exactly, so "Page"
    // falls to the default and returns null. A null type makes the String switch throw
    // NullPointerException, which the caller turns into a 500.
    private WorkflowsUsageTask launchWorkflowsUsageTask(RestWorkflowsUsageRunRequest request) {
        switch (request.getType()){
            case "page":
                return workflowUsageManager.launchPageWorkflowsReport();
            case "space":
                return workflowUsageManager.launchSpaceWorkflowsReport();
            case "restrictions":
                return workflowUsageManager.launchRestrictionsWorkflowsReport();
            case "metadata":
                return workflowUsageManager.launchMetadataReport();
            default:
                return null;
        }
    }

    @POST
    @Path("/cancel")
    @ReadOnlyAccessAllowed
    @PermissionRequired("ADMINISTER")
    public Response cancelWorkflowUsageReport(RestWorkflowsUsageCancelRequest request) {
        try {
            Collection<Annotation> annotations = new PermissionValidator.AnnotationGetterCommand()
            {
            }.getAllAnnotations();
            permissionValidator.validate(annotations);
            WorkflowsUsageTask workflowsUsageTask = getWorkflowsUsageTask(request);
            // As in the run endpoint, an unknown type yields 404.
            if (Objects.isNull(workflowsUsageTask)) return Response.status(Response.Status.NOT_FOUND).build();
            // Only a task whose status is IN_PROGRESS is cancelled. A finished or never-started
            // report also gets 404, so the caller cannot tell it apart from an unknown type.
            if (Status.IN_PROGRESS.equals(workflowsUsageTask.getStatus())){
                // The cancel call receives the raw type string, not the task that was just looked
                // up.
                workflowUsageManager.cancelWorkflowUsageReport(request.getType());
                return Response.ok().build();
            }
            return Response.status(Response.Status.NOT_FOUND).build();
        }  catch (ApplicationPermissionException e){
            String warningMsg = MessageFormat.format(PERMISSION_VALIDATION_ERROR, e.getMessage());
            log.warn(warningMsg);
            return Response.status(Response.Status.FORBIDDEN).
                    entity(StringEscapeUtils.escapeHtml4(e.getMessage())).
                    build();
        } catch (Exception e) {
            String errorMsg = MessageFormat.format("Unable to cancel workflow usage report for this type: {0}", request.getType());
            log.error(errorMsg, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(StringEscapeUtils.escapeHtml4(e.getMessage()))
                    .build();
        }
    }

    // Same type-to-task mapping as launchWorkflowsUsageTask, but it reads the current task from
    // the report service instead of starting one.
    private WorkflowsUsageTask getWorkflowsUsageTask(RestWorkflowsUsageCancelRequest request) {
        switch (request.getType()){
            case "page":
                return workflowsUsageReportService.getPageWorkflowsUsageReportTask();
            case "space":
                return workflowsUsageReportService.getSpaceWorkflowsUsageReportTask();
            case "restrictions":
                return workflowsUsageReportService.getRestrictionsWorkflowUsageReportTask();
            case "metadata":
                return workflowsUsageReportService.getMetadataUsageReportTask();
            default:
                return null;
        }
    }

    @GET
    @Path("/csv")
    @ReadOnlyAccessAllowed
    @PermissionRequired("ADMINISTER")
    public Response getUsageReportCsv(@QueryParam("type") String type) {
        try {
            Collection<Annotation> annotations = new PermissionValidator.AnnotationGetterCommand()
            {
            }.getAllAnnotations();
            permissionValidator.validate(annotations);
            // The type must equal one of the four WorkflowsReport names; a missing or other value
            // returns 400 before the service is asked for a file.
            if (type == null || !Set.of(WorkflowsReport.PAGE.getName(), WorkflowsReport.SPACE.getName(), WorkflowsReport.RESTRICTIONS.getName(),
                    WorkflowsReport.METADATA.getName()).contains(type))
                return Response.status(Response.Status.BAD_REQUEST).build();
            java.nio.file.Path csvZipPath = workflowsUsageReportService.getCsvFile(type);
            // The lambda runs when JAX-RS writes the response body, after this method has
            // returned, so an IOException during the copy is not handled by the catch below.
            StreamingOutput stream =  outputStream -> Files.copy(csvZipPath, outputStream);
            // Files.size can throw IOException, for example when no file exists at the path, and
            // that leads to the 500 branch. The download file name is the last part of the
            // returned path.
            return Response.ok(stream, "application/octet-stream")
                    .header("Content-Length", String.valueOf(Files.size(csvZipPath)))
                    .header("Content-Disposition", "attachment; filename=" + csvZipPath.getFileName().toString())
                    .build();
        } catch (ApplicationPermissionException e){
            String warningMsg = MessageFormat.format(PERMISSION_VALIDATION_ERROR, e.getMessage());
            log.warn(warningMsg);
            return Response.status(Response.Status.FORBIDDEN).
                    entity(StringEscapeUtils.escapeHtml4(e.getMessage())).
                    build();
        } catch (IOException e) {
            String errorMsg = MessageFormat.format("Unable to download the zip file for the report. {0}", e.getMessage());
            log.error(errorMsg, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(StringEscapeUtils.escapeHtml4(e.getMessage()))
                    .build();
        }
    }

    private RestWorkflowsUsageTask buildWorkflowsUsageTask(WorkflowsUsageTask workflowsUsageTask) {
        return new RestWorkflowsUsageTask(workflowsUsageTask);
    }

    // The four tasks are wrapped in the fixed order page, space, restrictions, metadata, which
    // must match the parameter order of the RestWorkflowsUsageStatus constructor.
    private RestWorkflowsUsageStatus buildWorkflowUsageStatus(WorkflowsUsageTask pageWorkflowUsageTask, WorkflowsUsageTask spaceWorkflowUsageTask,
                                                              WorkflowsUsageTask restrictionsWorkflowUsageReportTask, WorkflowsUsageTask metadataUsageReportTask) {
        return new RestWorkflowsUsageStatus(buildWorkflowsUsageTask(pageWorkflowUsageTask),
                buildWorkflowsUsageTask(spaceWorkflowUsageTask),
                buildWorkflowsUsageTask(restrictionsWorkflowUsageReportTask),
                buildWorkflowsUsageTask(metadataUsageReportTask));
    }

}
