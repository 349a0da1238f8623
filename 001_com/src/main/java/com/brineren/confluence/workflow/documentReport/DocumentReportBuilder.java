/*
 * Common contract for turning one page of CQL search results into a DocumentReport; each builder
 * decides what each row holds.
 */
package com.brineren.confluence.workflow.documentReport;

import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.model.search.SearchResult;
import com.brineren.confluence.workflow.restv2.model.documentreport.DocumentReport;

public interface DocumentReportBuilder {
    DocumentReport build(final SearchPageResponse<SearchResult> searchResults);
}
