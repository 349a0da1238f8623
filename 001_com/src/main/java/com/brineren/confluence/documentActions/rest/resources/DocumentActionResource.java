/*
 * Serves a GET endpoint that reports document actions for the logged-in user. The service turns
 * the query parameters into a SearchQuery, and that query's CQL and expand string drive one
 * unpaged Confluence search. The same service converts the raw hits into its own result model. Two
 * presenters, created for each request, then build and reshape the report that is returned.
 * Anonymous callers get an empty report, and any exception becomes a 500.
 */
package com.brineren.confluence.documentActions.rest.resources;

import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.search.SearchOptions;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.model.search.SearchResult;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.rest.api.model.ExpansionsParser;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.brineren.confluence.documentActions.presenter.PaginatingAndSortingActionsPresenter;
import com.brineren.confluence.documentActions.presenter.SingleListActionsPresenter;
import com.brineren.confluence.documentActions.rest.model.DocumentActionsReport;
import com.brineren.confluence.documentActions.services.DocumentActionsServiceImpl;
import com.brineren.confluence.documentActions.services.model.DocumentActionsSearchResult;
import com.brineren.confluence.documentActions.services.model.search.SearchQuery;
import com.webcohesion.enunciate.metadata.rs.ResponseCode;
import com.webcohesion.enunciate.metadata.rs.StatusCodes;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/report/documentactions")
public class DocumentActionResource
{
    private static final Logger log = LoggerFactory.getLogger(DocumentActionResource.class);
    private final CQLSearchService cqlSearchService;
    private final DocumentActionsServiceImpl documentActionsService;

    public DocumentActionResource(
            CQLSearchService cqlSearchService,
            DocumentActionsServiceImpl documentActionsService)
    {
        this.cqlSearchService = cqlSearchService;
        this.documentActionsService = documentActionsService;
    }

    /**
     * Primitive int query parameters bind to 0 when absent, so an omitted start or limit reaches
     * buildSearchQuery as 0. The start parameter is held in the variable named page.
     */
    @Produces("application/json")
    @AnonymousAllowed
    @GET
    @StatusCodes(
            @ResponseCode( code = 500, condition = "Exception when trying to retrieve data for Document Actions" ))
    public Response search(
            @QueryParam("start") final int page,
            @QueryParam("limit") final int limit,
            @QueryParam("sortingFields") final String sortingFields,
            @QueryParam("sortingOrder") final String sortingOrder,
            @QueryParam("type") final String type)
    {
        try
        {
            // Reads the user bound to the current request thread. Null means an anonymous caller,
            // which @AnonymousAllowed lets through to this point.
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            if (user != null)
            {
                SearchQuery searchQuery = documentActionsService.buildSearchQuery(page, limit, sortingFields, sortingOrder, type);

                // Requests every hit at once, from offset 0 up to Integer.MAX_VALUE, so the search
                // itself does not narrow results to start and limit. The query's expand string is
                // parsed into the expansions that the search fills in.
                SearchPageResponse<SearchResult> searchResults = cqlSearchService.search(
                        searchQuery.getCql(),
                        SearchOptions.buildDefault(),
                        new SimplePageRequest(0, Integer.MAX_VALUE),
                        ExpansionsParser.parse(searchQuery.getExpand()));

                DocumentActionsSearchResult documentsActionsResult = documentActionsService.buildDocumentActionsSearchResultFrom(
                        searchResults);

                return Response.ok(applyPresenters(searchQuery, documentsActionsResult)).build();
            }
            else
            {
                // An anonymous caller still gets status 200, with an empty action list and all
                // numeric fields left at 0.
                DocumentActionsReport documentActionsReport = new DocumentActionsReport();
                return Response.ok(documentActionsReport).build();
            }


        }
        catch (Exception e)
        {
            // Provide some feedback in the logs so we know where to look for errors.
            log.error("Unable to retrieve data for Document Action start: {}",page, e);
            // Failures from the query building, the search, the conversion or the presenters all
            // land here. They are logged with the start value, and the response body carries only
            // the exception message.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }

    /**
     * Order matters: the first presenter builds the report from the converted result. The second,
     * built from the request's SearchQuery, takes that report and returns the one sent to the
     * caller.
     */
    private DocumentActionsReport applyPresenters(
            SearchQuery searchQuery,
            DocumentActionsSearchResult documentsActionsResult)
    {
        SingleListActionsPresenter singleListActionsPresenter = new SingleListActionsPresenter();
        PaginatingAndSortingActionsPresenter paginationSortingPresenter =
                new PaginatingAndSortingActionsPresenter(searchQuery);

        DocumentActionsReport documentActionsReport = singleListActionsPresenter.present(documentsActionsResult);
        return paginationSortingPresenter.present(documentActionsReport);
    }
}
