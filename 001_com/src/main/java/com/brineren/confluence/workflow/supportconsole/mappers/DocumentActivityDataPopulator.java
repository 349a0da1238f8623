/*
 * Produces the activity CSV for one page. It queries the document activity service for activities
 * scoped to that page, capped at EXPORT_LIMIT, and passes the activities and the page to the CSV
 * service. The resulting content is wrapped in DocumentActivityData. The populator keeps only its
 * two injected services, so calls for different pages don't affect each other.
 */
package com.brineren.confluence.workflow.supportconsole.mappers;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.reports.DocActivityCsvServiceImpl;
import com.brineren.confluence.documentActivity.service.DocumentActivityService;
import com.brineren.confluence.documentActivity.service.model.DocumentActivityQueryScope;
import com.brineren.confluence.documentActivity.service.model.DocumentActivityResult;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQueryFilter;
import com.brineren.confluence.workflow.supportconsole.mappers.contract.SupportConsoleReportDataPopulator;
import com.brineren.confluence.workflow.supportconsole.model.DocumentActivityData;

/**
 * Adds the page's document activity to the support bundle, in the CSV form of the document activity export.
 */
public class DocumentActivityDataPopulator implements SupportConsoleReportDataPopulator<DocumentActivityData, AbstractPage> {

    /**
     * The most activities asked for in the single query. No further result pages are fetched, so
     * the CSV holds at most what that one query returns.
     */
    private static final int EXPORT_LIMIT = 100000;

    private final DocumentActivityService documentActivityService;
    private final DocActivityCsvServiceImpl docActivityCsvService;

    public DocumentActivityDataPopulator(DocumentActivityService documentActivityService, DocActivityCsvServiceImpl docActivityCsvService) {
        this.documentActivityService = documentActivityService;
        this.docActivityCsvService = docActivityCsvService;
    }

    @Override
    public DocumentActivityData populateForTarget(AbstractPage target) {
        InternalDocumentActivityQuery query = new InternalDocumentActivityQuery();
        InternalDocumentActivityQueryFilter filter = new InternalDocumentActivityQueryFilter();
        // Scoping by page id limits the query to this page's activities. The filter has to be
        // attached to the query before the service call.
        filter.setScope(DocumentActivityQueryScope.createScopePage(target.getId()));
        query.setFilters(filter);
        query.setLimit(EXPORT_LIMIT);

        // The activities in the result are passed to the CSV service together with the page, which
        // supplies the context for the file content.
        DocumentActivityResult result = documentActivityService.get(query);
        return DocumentActivityData.builder()
                .activityReport(docActivityCsvService.getPageActivityFileContent(result.getActivities(), target))
                .build();
    }
}
