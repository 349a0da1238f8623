package com.brineren.confluence.workflow.documentReport;

import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.model.search.SearchResult;
import com.brineren.confluence.workflow.restv2.model.documentreport.DocumentReport;

/**
 * Builds the workflow document report of one page of CQL search results.
 */
public interface DocumentReportService {

    DocumentReport buildDocumentReportModelFromCqlResponse(SearchPageResponse<SearchResult> searchResults);
}
