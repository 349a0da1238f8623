/*
 * Exposes three read-only JSON GET endpoints under /document/report (approvals, actions and
 * tasks). Each endpoint passes a CQL condition and paging values to one of three
 * DocumentReportService beans and returns the report that service builds. The beans are picked by
 * name: the no-argument constructor looks them up in the plugin container, and Spring hands them
 * in through the qualified constructor. Both constructors fill the same three final fields. Every
 * endpoint logs the request values on any exception and turns it into a 500 response whose body is
 * the exception message.
 */
package com.brineren.confluence.workflowreports.resources;

import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflowreports.service.DocumentReportService;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@Path("/document/report")
@Produces({MediaType.APPLICATION_JSON})
public class DocumentReportResource {
    private static final Logger log = LoggerFactory.getLogger(DocumentReportResource.class);

    // The three fields share one interface type, so only the bean name each is bound to decides
    // which report an endpoint produces.
    private final DocumentReportService approvalDocumentReportService;
    private final DocumentReportService actionsReportService;
    private final DocumentReportService taskDocumentReportService;

    // Used when the resource is created without Spring wiring; it looks each service up under the
    // same names the qualified constructor uses, so both paths bind the same beans.
    @Inject
    public DocumentReportResource() {
        this.approvalDocumentReportService = PluginContainerManager.getComponent("approvalsReportService", DocumentReportService.class);
        this.actionsReportService = PluginContainerManager.getComponent("actionsReportService", DocumentReportService.class);
        this.taskDocumentReportService = PluginContainerManager.getComponent("tasksReportService", DocumentReportService.class);
    }

    // Spring injection path; each qualifier must equal the name a service class registers under
    // with @Component.
    @Autowired
    public DocumentReportResource(@Qualifier("approvalsReportService") DocumentReportService approvalDocumentReportService,
                                  @Qualifier("actionsReportService") DocumentReportService actionsReportService,
                                  @Qualifier("tasksReportService") DocumentReportService taskDocumentReportService) {
        this.approvalDocumentReportService = approvalDocumentReportService;
        this.actionsReportService = actionsReportService;
        this.taskDocumentReportService = taskDocumentReportService;
    }

    @Path("/approvals")
    @Produces({MediaType.APPLICATION_JSON})
    @GET
    public Response getApprovals(@QueryParam("cql") String cql,
                                 @QueryParam("start") int start,
                                 @QueryParam("limit") int limit) {
        try {
            return Response.ok(approvalDocumentReportService.generateDocumentReport(cql, start, limit)).build();
        } catch (Exception e) {
            log.error("Unable to retrieve data for approval report CQL: {} , start: {} ,limit: {} ", cql, start, limit, e);
            // The client gets only the exception message, which can be null; the stack trace goes
            // only to the log.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }

    @Path("/actions")
    @Produces({MediaType.APPLICATION_JSON})
    @GET
    public Response getActions(@QueryParam("cql") String cql,
                               @QueryParam("start") int start,
                               @QueryParam("limit") int limit) {
        try {
            // Same request handling as the approvals endpoint, but it delegates to the bean
            // registered as actionsReportService.
            return Response.ok(actionsReportService.generateDocumentReport(cql, start, limit)).build();
        } catch (Exception e) {
            log.error("Unable to retrieve data for actions report CQL: {} , start: {} ,limit: {} ", cql, start, limit, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }

    @Path("/tasks")
    @Produces({MediaType.APPLICATION_JSON})
    @GET
    public Response getTasks(@QueryParam("cql") String cql,
                             @QueryParam("start") int start,
                             @QueryParam("limit") int limit) {
        try {
            // Same request handling again, delegating to the bean registered as
            // tasksReportService.
            return Response.ok(taskDocumentReportService.generateDocumentReport(cql, start, limit)).build();
        } catch (Exception e) {
            log.error("Unable to retrieve data for tasks report CQL: {} , start: {} ,limit: {} ", cql, start, limit, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }
}
