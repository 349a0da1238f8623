package com.brineren.confluence.documentActivity.service.provider.confluence.filter.contract;

import com.atlassian.confluence.core.VersionHistorySummary;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;

/**
 * Interface used to recognize every filter class related to the page edit actions.
 *
 */
public interface PageEditActivityFilter {

    /**
     * Method used to parse and filter data queried with Confluence API and filter criteria.
     *
     * @param version the {@link com.atlassian.confluence.core.VersionHistorySummary} to filter.
     * @param query a {@link InternalDocumentActivityQuery}, containing the filtering options.
     * @return true if it must pass through filter.
     */
    boolean filter(VersionHistorySummary version, InternalDocumentActivityQuery query);
}
