/*
 * Serves a JSON GET endpoint that hands a CQL query and its paging values to the approval report
 * service and returns the report it builds. Any exception is logged with the query and paging
 * values and answered with a 500 status whose body is the exception message.
 */
package com.brineren.confluence.workflowreports.resources;

import com.brineren.confluence.workflowreports.service.ApprovalDocumentReportService;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/document/report")
@Produces(MediaType.APPLICATION_JSON)
public class ApprovalReportResource {
    private static final Logger log = LoggerFactory.getLogger(ApprovalReportResource.class);

    private final ApprovalDocumentReportService approvalDocumentReportService;

    public ApprovalReportResource(ApprovalDocumentReportService approvalDocumentReportService) {
        this.approvalDocumentReportService = approvalDocumentReportService;
    }

    @Path("/approvals")
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    public Response search(@QueryParam("cql") String cql, @QueryParam("start") int start, @QueryParam("limit") int limit) {
        try {
            return Response.ok(approvalDocumentReportService.generateDocumentReport(cql, start, limit)).build();
        } catch (Exception e) {
            log.error("Unable to retrieve data for approval report CQL: {} , start: {} ,limit: {} ", cql, start, limit, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }

    }

}
