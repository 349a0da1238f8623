/*
 * Serves the workflow usage report as JSON from a GET endpoint. Each request first checks the
 * caller's permissions with the injected validator. It then asks the report service for either the
 * spaces report or the pages report and flattens each entry into a DTO wrapped in
 * WorkflowUsageReportResult. Permission failures become 403 responses and any other exception
 * becomes a 500, both carrying the exception message HTML-escaped as the body.
 */
package com.brineren.confluence.cloud.migration.rest.resources;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.brineren.confluence.cloud.migration.rest.model.WorkflowUsageReportResult;
import com.brineren.confluence.cloud.migration.rest.model.WorkflowsUsageReportDTO;
import com.brineren.confluence.cloud.migration.service.WorkflowsUsageReportService;
import com.brineren.confluence.cloud.migration.service.model.WorkflowsUsageReport;
import com.brineren.confluence.util.validators.PermissionValidator;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;
import com.webcohesion.enunciate.metadata.rs.ResponseCode;
import com.webcohesion.enunciate.metadata.rs.StatusCodes;
import com.webcohesion.enunciate.metadata.rs.TypeHint;

import java.lang.annotation.Annotation;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

@Path("/report/workflowsusage")
@Produces({MediaType.APPLICATION_JSON})
public class WorkflowUsageResource {

    private static final Logger log = LoggerFactory.getLogger(WorkflowUsageResource.class);

    private final PermissionValidator permissionValidator;

    private final WorkflowsUsageReportService workflowsUsageReportService;

    // Spring injects the validator bean registered under this qualifier, so the check uses that
    // specific bean rather than any other PermissionValidator.
    public WorkflowUsageResource(@Qualifier("workflowUsagePermissionValidator") PermissionValidator permissionValidator,
                                 WorkflowsUsageReportService workflowsUsageReportService) {
        this.permissionValidator = permissionValidator;
        this.workflowsUsageReportService = workflowsUsageReportService;
    }

    @GET
    @ReadOnlyAccessAllowed
    @PermissionRequired("ADMINISTER")
    @StatusCodes({
            @ResponseCode(code = 200, condition = "Workflow report was queried successfully"),
            @ResponseCode(code = 401, condition = "Client is not authenticated"),
            @ResponseCode(code = 403, condition = "User has not administrator permissions"),
            @ResponseCode(code = 500, condition = "Exception when trying to retrieve data for workflow usage report")
    })
    @TypeHint(WorkflowUsageReportResult.class)
    public Response get(@DefaultValue("space") @QueryParam("type") String type) {

        try {
            // The collected annotations are passed to validate, which must run before the report
            // service is called so that a caller who fails the check causes no report query.
            final Collection<Annotation> allAnnotations = new PermissionValidator.AnnotationGetterCommand() {
            }.getAllAnnotations();

            permissionValidator.validate(allAnnotations);

            final WorkflowUsageReportResult reportResult = new WorkflowUsageReportResult();
            // The type parameter defaults to space when absent, and any other value, not only a
            // pages value, selects the pages report, so a misspelt type silently returns pages
            // data.
            if ("space".equals(type)) {
                reportResult.setWorkflowReports(mappingDtoModel(workflowsUsageReportService.getSpacesReport()));
            } else {
                reportResult.setWorkflowReports(mappingDtoModel(workflowsUsageReportService.getPagesReport()));
            }
            return Response.ok(reportResult).build();

        } catch (ApplicationPermissionException e) {
            // This catch sits before the generic one so the specific type is matched first. The
            // message is HTML-escaped before it becomes the 403 body, while the unescaped text
            // goes only to the log.
            final String warningMsg = MessageFormat.format("Permission validation error. {0} ", e.getMessage());
            log.warn(warningMsg);
            return Response.status(Response.Status.FORBIDDEN)
                    .entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
        } catch (Exception e) {
            // Every other failure, including runtime errors from the service or from mapping, is
            // logged with its stack trace and the requested type. It is then returned as a 500
            // with the escaped message.
            final String errorMsg = MessageFormat.format("Unable to retrieve data for Workflow usage Report for this type: {0}", type);
            log.error(errorMsg, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
        }
    }

    // Copies each service entry into a DTO in the same order, and the workflow handle becomes
    // workflowId. An empty list yields an empty report. An entry whose space or workflow is null
    // throws here, which get reports as a 500.
    private List<WorkflowsUsageReportDTO> mappingDtoModel(List<WorkflowsUsageReport> spacesReport) {

        return spacesReport.stream()
                .map(workflowsUsageReport -> WorkflowsUsageReportDTO.builder()
                        .spaceKey(workflowsUsageReport.getSpace().getSpaceKey())
                        .spaceName(workflowsUsageReport.getSpace().getSpaceName())
                        .workflowName(workflowsUsageReport.getWorkflow().getName())
                        .workflowId(workflowsUsageReport.getWorkflow().getHandle())
                        .type(workflowsUsageReport.getType())
                        .cloudCompatible(workflowsUsageReport.getIsCloudCompatible())
                        .build()
                ).collect(Collectors.toList());
    }

}
