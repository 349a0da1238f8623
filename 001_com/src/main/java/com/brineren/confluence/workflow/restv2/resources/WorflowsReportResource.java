/*
 * Exposes a GET endpoint at /report/search that runs a CQL query through Confluence's CQL search
 * service, using the caller's paging and expansion parameters. The resulting page of search
 * results goes to DocumentReportService, and the DocumentReport it builds is returned as JSON. Any
 * exception thrown by the search or the report building is logged with the request parameters and
 * answered with HTTP 500.
 */
package com.brineren.confluence.workflow.restv2.resources;

import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.search.SearchOptions;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.model.search.SearchResult;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.rest.api.model.ExpansionsParser;
import com.brineren.confluence.workflow.documentReport.DocumentReportService;
import com.brineren.confluence.workflow.restv2.model.documentreport.DocumentReport;
import com.webcohesion.enunciate.metadata.rs.ResponseCode;
import com.webcohesion.enunciate.metadata.rs.StatusCodes;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/report")
public class WorflowsReportResource
{
    private static final Logger log = LoggerFactory.getLogger(WorflowsReportResource.class);

    private final CQLSearchService cqlSearchService;
    private final DocumentReportService documentReportService;

    public WorflowsReportResource(CQLSearchService cqlSearchService, DocumentReportService documentReportService)
    {
        this.cqlSearchService = cqlSearchService;
        this.documentReportService = documentReportService;
    }

    /**
     * start and limit are primitive ints, so under JAX-RS rules a request that leaves either out
     * gets 0 for it.
     */
    @Path("/search")
    @Produces({MediaType.APPLICATION_JSON})
    @GET
    @StatusCodes({
            @ResponseCode(code = 500, condition = "Exception when trying to retrieve data for DocumentReport")
    })
    public Response search(@QueryParam("cql") String cql,
                           @QueryParam("expand") String expand,
                           @QueryParam("start") int start,
                           @QueryParam("limit") int limit)
    {

        try
        {
            // Uses default search options, and the expand string is parsed into the expansions
            // applied to each result.
            SearchPageResponse<SearchResult> search
                    = cqlSearchService.search(cql, SearchOptions.buildDefault(), new SimplePageRequest(start, limit), ExpansionsParser.parse(expand));

            // The report is built from this one page of results only, not from every match of the
            // query.
            DocumentReport documentReport = documentReportService.buildDocumentReportModelFromCqlResponse(search);
            return Response.ok(documentReport).build();
        }
        catch (Exception e)
        {
            // The exception is passed after the four placeholder values, so SLF4J logs its stack
            // trace as well as the message.
            log.error("Unable to retrieve data for DocumentReport " +
                            "CQL: {} , expand: {} , start: {} ,limit: {} ",
                    cql, expand, start, limit, e);
            // The response body is the exception's message text, which may be null.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }

}
