/*
 * Counts pages per workflow state with one CQL search per state. The states come from the options
 * or, when none are given, from the union of the states that the workflow search service returns
 * for each space key. For each state, the options are set to that state,
 * DocumentStatsReportOptionsCqlPresenter turns them into a query, and the total hit count is
 * stored in the report under the state.
 */
package com.brineren.confluence.workflowreports.manager.stats;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.search.SearchOptions;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.model.search.SearchResult;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.workflow.service.WorkflowSearchService;
import com.brineren.confluence.workflowreports.model.presenter.stats.DocumentStatsReportOptionsCqlPresenter;
import com.brineren.confluence.workflowreports.model.stats.DocumentStatsReport;
import com.brineren.confluence.workflowreports.model.stats.DocumentStatsReportOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class DefaultDocumentStatsReportManager implements DocumentStatsReportManager {

    private final CQLSearchService cqlSearchService;
    private final WorkflowSearchService workflowSearchService;

    public DefaultDocumentStatsReportManager(@ComponentImport CQLSearchService cqlSearchService, WorkflowSearchService workflowSearchService) {
        this.cqlSearchService = cqlSearchService;
        this.workflowSearchService = workflowSearchService;
    }

    @Override
    public DocumentStatsReport createReport(DocumentStatsReportOptions statsReportOptions) {
        DocumentStatsReport documentStatsReport = new DocumentStatsReport();

        // With states Draft and Review given, exactly two searches run. With none given, the list
        // is built from a HashSet, so the search order is unspecified.
        List<String> statesNames = !statsReportOptions.getStateNames().isEmpty() ? statsReportOptions.getStateNames() : new ArrayList<>(getStatesNames(statsReportOptions.getSpaceKeys()));
        for (String state : statesNames) {
            // The state is set on the caller's options object before the presenter reads it, so
            // the caller's options are changed in place by this loop.
            statsReportOptions.setStateName(state);
            DocumentStatsReportOptionsCqlPresenter documentStatsReportOptionsCqlPresenter = new DocumentStatsReportOptionsCqlPresenter(statsReportOptions);
            String cqlQuery = (String) documentStatsReportOptionsCqlPresenter.present().get("cqlQuery");

            SearchPageResponse<SearchResult> search = cqlSearchService.search(
                    cqlQuery,
                    SearchOptions.buildDefault(),
                    new SimplePageRequest(0, 0),
                    new Expansion[0]
            );

            documentStatsReport.addStateCount(state,search.totalSize());
        }
        return documentStatsReport;
    }

    /**
     * Union of the states of each space, with a state shared by several spaces kept once; an empty
     * key list gives an empty set, and createReport then runs no search.
     */
    protected Set<String> getStatesNames(List<String> spaceKeys) {
        Set<String> stateNames = new HashSet<>();
        spaceKeys.forEach(space -> stateNames.addAll(workflowSearchService.getSpaceStates(space)));
        return stateNames;
    }
}
