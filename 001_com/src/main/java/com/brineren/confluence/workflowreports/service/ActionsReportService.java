/*
 * Builds the actions report. It joins a fixed has-workflow condition with the caller's CQL and
 * runs one page of CQL search. The search asks for the workflow, task, approval and
 * pending-approver content properties. The resulting page goes to the actions report builder as
 * is; unlike the approvals and tasks services, nothing is filtered after the build.
 */
package com.brineren.confluence.workflowreports.service;

import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.search.SearchOptions;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.model.search.SearchResult;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.util.cql.CQLExpansionParser;
import com.brineren.confluence.workflow.documentReport.DocumentReportBuilder;
import com.brineren.confluence.workflow.restv2.model.documentreport.DocumentReport;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlFilterParameter;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlInnerGroup;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("actionsReportService")
public class ActionsReportService implements DocumentReportService {
    /**
     * Ends with a space, so "AND " can be appended directly below.
     */
    public static final String BASIC_CQL_PARAMETER = CqlFilterParameter.HAS_WORKFLOW.getCqlField() + " = true " ;
    /**
     * Joined into one comma-separated string and parsed again on every call.
     */
    private static final List<String> EXPAND = Arrays.asList("content.metadata.properties.comalaworkflows",
            "content.metadata.properties.comalaworkflowstasks",
            "content.metadata.properties.comalaworkflowsapprovals",
            "content.metadata.properties.comalaworkflowspendingapprovers");

    private final CQLSearchService cqlSearchService;
    private final DocumentReportBuilder actionsReportBuilder;

    public ActionsReportService(@ComponentImport CQLSearchService cqlSearchService,
                                @Qualifier("actionsReportBuilder") DocumentReportBuilder actionsReportBuilder) {
        this.cqlSearchService = cqlSearchService;
        this.actionsReportBuilder = actionsReportBuilder;
    }


    @Override
    public DocumentReport generateDocumentReport(final String cql, final int start, final int limit) {
        String cqlSearch = BASIC_CQL_PARAMETER;
        // A null or blank cql searches all workflow pages. Otherwise the caller's condition is
        // appended inside parentheses, with its ORDER BY after them.
        if (StringUtils.isNotBlank(cql)) {
            cqlSearch = cqlSearch + "AND " + CqlInnerGroup.ofCondition(cql);
        }
        // start and limit go into the page request unchanged, with no bounds check here.
        final SearchPageResponse<SearchResult> search = cqlSearchService.search(cqlSearch, SearchOptions.buildDefault(),
                new SimplePageRequest(start, limit),
                CQLExpansionParser.parse(StringUtils.join(EXPAND, ",")));
        return actionsReportBuilder.build(search);
    }
}
