/*
 * Serves a read-only GET endpoint that returns the workflow usage report as JSON to application
 * administrators. The get method first has the permission validator check the caller. It then asks
 * WorkflowsUsageReportService for the space report, or for the page report when type has any other
 * value. Each service row is mapped to a WorkflowsUsageReportDTO and wrapped in a
 * WorkflowUsageReportResult. A permission failure becomes 403 and any other exception becomes 500,
 * and both carry the HTML-escaped exception message as the body.
 */
package com.brineren.confluence.cloud.migration.rest.resources;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.brineren.confluence.cloud.migration.rest.model.WorkflowUsageReportResult;
import com.brineren.confluence.cloud.migration.rest.model.WorkflowsUsageReportDTO;
import com.brineren.confluence.cloud.migration.service.WorkflowsUsageReportService;
import com.brineren.confluence.cloud.migration.service.model.WorkflowsUsageReport;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.util.validators.PermissionValidator;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;

import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.lang.annotation.Annotation;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@Path("/report/workflowsusage")
@Produces({APPLICATION_JSON})
public class WorkflowUsageResource {

  private static final Logger log = LoggerFactory.getLogger(WorkflowUsageResource.class);

  private final PermissionValidator permissionValidator;
  private final WorkflowsUsageReportService workflowsUsageReportService;

  // Container-built variant that looks up the validator registered as adminPermissionValidator and
  // the report service through PluginContainerManager. Both constructors set the same two fields.
  @Inject
  public WorkflowUsageResource() {
    this.permissionValidator = PluginContainerManager.getComponent(
      "adminPermissionValidator",
      PermissionValidator.class
    );

    this.workflowsUsageReportService = PluginContainerManager.getComponent(
      WorkflowsUsageReportService.class
    );
  }

  // Receives the same two collaborators directly, with the validator chosen by the
  // adminPermissionValidator qualifier.
  @Autowired
  public WorkflowUsageResource(
    @Qualifier(
        "adminPermissionValidator"
      ) final PermissionValidator permissionValidator,
    final WorkflowsUsageReportService workflowsUsageReportService
  ) {
    this.permissionValidator = permissionValidator;
    this.workflowsUsageReportService = workflowsUsageReportService;
  }

  @GET
  @ReadOnlyAccessAllowed
  @PermissionRequired("ADMINISTER")
  @ApiResponses(
    value = {
      @ApiResponse(
        code = 200,
        message = "Workflow report was queried successfully"
      ),
      @ApiResponse(
        code = 401,
        message = "Client is not authenticated"
      ),
      @ApiResponse(
        code = 403,
        message = "User has not administrator permissions"
      ),
      @ApiResponse(
        code = 500,
        message = "Exception when trying to retrieve data for workflow usage report"
      ),
    }
  )
  public Response get(@DefaultValue("space") @QueryParam("type") final String type) {
    try {
      // Annotations are gathered through an anonymous AnnotationGetterCommand declared inside this
      // method. Validation runs before any report is built, so a refused caller never starts
      // report work.
      final Collection<Annotation> annotations = new PermissionValidator.AnnotationGetterCommand() {}
      .getAllAnnotations();
      permissionValidator.validate(annotations);

      WorkflowUsageReportResult reportResult = new WorkflowUsageReportResult();
      // This is an exact, case-sensitive match. An absent type defaults to space, while values
      // such as Space or page both fall to the else branch.
      if ("space".equals(type)) {
        reportResult.setWorkflowReports(
          mappingDtoModel(workflowsUsageReportService.getSpacesReport())
        );
      } else {
        reportResult.setWorkflowReports(
          mappingDtoModel(workflowsUsageReportService.getPagesReport())
        );
      }
      return Response.ok(reportResult).build();
    } catch (final ApplicationPermissionException e) {
      // ApplicationPermissionException is caught before the general Exception handler, so
      // permission failures map to 403 instead of 500, and they are logged only as warnings.
      String warningMsg = MessageFormat.format(
        "Permission validation error. {0} ",
        e.getMessage()
      );
      log.warn(warningMsg);
      return Response
        .status(Response.Status.FORBIDDEN)
        .entity(StringEscapeUtils.escapeHtml4(e.getMessage()))
        .build();
    } catch (Exception e) {
      // The requested type goes into the log line to show which report failed. The exception is
      // passed to the logger so its stack trace is kept.
      String errorMsg = MessageFormat.format(
        "Unable to retrieve data for Workflow usage Report for this type: {0}",
        type
      );
      log.error(errorMsg, e);
      // The body carries the HTML-escaped exception message, so a < in it arrives as &lt;.
      return Response
        .status(Response.Status.INTERNAL_SERVER_ERROR)
        .entity(StringEscapeUtils.escapeHtml4(e.getMessage()))
        .build();
    }
  }

  // Flattens each report row into a DTO. Space key and name come from the row's space, and the
  // workflow name and handle (as workflowId) come from its workflow. Type and compatibility are
  // copied unchanged, so a null compatibility stays null. Order is kept, and an empty list yields
  // an empty list.
  private List<WorkflowsUsageReportDTO> mappingDtoModel(
    List<WorkflowsUsageReport> spacesReport
  ) {
    return spacesReport
      .stream()
      .map(
        workflowsUsageReport ->
          WorkflowsUsageReportDTO
            .builder()
            .spaceKey(workflowsUsageReport.getSpace().getSpaceKey())
            .spaceName(workflowsUsageReport.getSpace().getSpaceName())
            .workflowName(workflowsUsageReport.getWorkflow().getName())
            .workflowId(workflowsUsageReport.getWorkflow().getHandle())
            .type(workflowsUsageReport.getType())
            .cloudCompatible(workflowsUsageReport.getIsCloudCompatible())
            .build()
      )
      .collect(Collectors.toList());
  }
}
