/*
 * Builds an export report of workflow pages from a single CQL search. createReport composes the
 * query in buildCqlQuery and runs it for one page of results, with the workflow and
 * read-confirmation content properties expanded on each hit. buildReport then turns each hit into
 * an entry through buildEntry. buildEntry combines three sources: the expanded properties on the
 * hit, the page loaded from PageManager, and the latest workflow state from StateAccessor. Every
 * link in an entry is prefixed with the global base URL as trimmed by getBaseUrl.
 */
package com.brineren.confluence.workflowreports.manager.state;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.reference.EnrichableMap;
import com.atlassian.confluence.api.model.search.SearchOptions;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.model.search.SearchResult;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.api.model.search.SearchConf9Compatibility;
import com.brineren.confluence.readack.model.ReadAckContentPropertyModel;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.util.cql.CQLExpansionParser;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.user.WorkflowUserAccessor;
import com.brineren.confluence.workflowreports.mapper.ApprovalUsersMapper;
import com.brineren.confluence.workflowreports.mapper.ReadAckContentMapper;
import com.brineren.confluence.workflowreports.mapper.StateReportMapper;
import com.brineren.confluence.workflowreports.model.ExportWorkflowStateReportEntry;
import com.brineren.confluence.workflowreports.model.StateReportData;
import com.brineren.confluence.workflowreports.model.WorkflowStatesReportOptions;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlInnerGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ExportStateReport implements WorkflowStateReportManager {

    private static final Logger log = LoggerFactory.getLogger(ExportStateReport.class);

    public final CQLSearchService cqlSearchService;
    public final PageManager pageManager;
    public final StateAccessor stateAccessor;
    public final WorkflowUserAccessor workflowUserAccessor;
    private final StateReportMapper stateReportMapper;
    private final ReadAckContentMapper readAckContentMapper;
    private final ApprovalUsersMapper approvalUsersMapper;
    /**
     * Properties expanded on every search hit, so that buildEntry can read the workflow data, the
     * read confirmation and the last final version approvers from the hit itself instead of
     * loading each property again.
     */
    private static final String EXPAND =
            "content.metadata.properties.comalaworkflows" +
                    ",content.history.lastUpdated" +
                    ",content.metadata.properties.comalaworkflowspendingapprovers" +
                    ",content.metadata.properties.comalaworkflowsfinishedapprovers" +
                    ",content.metadata.properties.comalaworkflowslastfinalversionapprovers" +
                    ",content.metadata.properties.comalaworflowscurrentmodelversion" +
                    ",content.metadata.properties.comalaworkflowspendingapprovals" +
                    ",content.metadata.properties.comalaworkflowsapprovedapprovals" +
                    ",content.metadata.properties.comalaworkflowsrejectedapprovals" +
                    ",content.metadata.properties.comalaworkflowsapprovals" +
                    ",content.space" +
                    ",content.metadata.properties.readack";
    /**
     * Every query starts with this clause, so only pages that carry a workflow are reported; the
     * other clauses are appended after it with AND.
     */
    private static final String REPORT_CQL_FILTER = "awphasworkflow=true";

    private static final String CQL_QUERY_PARAM = "cqlQuery";
    /**
     * Maps the sort key in the report options to the CQL field used after ORDER BY, for example
     * updated becomes lastModified and createdBy becomes creator.
     */
    private static final Map<String, String> SORT_MAP = new HashMap<>();

    static {
        SORT_MAP.put("updated", "lastModified");
        SORT_MAP.put("createdBy", "creator");
        SORT_MAP.put("title", "title");
        SORT_MAP.put("created", "created");
    }

    /**
     * The three mappers are created here rather than injected; the UserAccessor is used only by
     * the approvers mapper, which turns the stored approver data into a list of strings.
     */
    public ExportStateReport(@ComponentImport CQLSearchService cqlSearchService,
                             @ComponentImport PageManager pageManager,
                             StateAccessor stateAccessor,
                             WorkflowUserAccessor workflowUserAccessor,
                             @ComponentImport UserAccessor userAccessor) {
        this.cqlSearchService = cqlSearchService;
        this.pageManager = pageManager;
        this.stateAccessor = stateAccessor;
        this.workflowUserAccessor = workflowUserAccessor;
        this.stateReportMapper = new StateReportMapper();
        this.readAckContentMapper = new ReadAckContentMapper();
        this.approvalUsersMapper = new ApprovalUsersMapper(userAccessor);
    }

    @Override
    public List<ExportWorkflowStateReportEntry> createReport(WorkflowStatesReportOptions options, Map<String, Object> parameters) {
        // Only the first page is requested, starting at 0 with the size from the options, so the
        // report holds at most that many entries. A page size that is not a decimal integer makes
        // Integer.parseInt throw NumberFormatException before any search runs.
        final SearchPageResponse<SearchResult> searchResult = cqlSearchService.search(
                buildCqlQuery(options, parameters),
                SearchOptions.buildDefault(),
                new SimplePageRequest(0, Integer.parseInt(options.getNumberOfItemsPerPage())),
                CQLExpansionParser.parse(EXPAND)
        );
        // A hit whose entry cannot be built, such as a hit with no page, is logged and skipped.
        return buildReport(searchResult);
    }

    private String buildCqlQuery(WorkflowStatesReportOptions options, Map<String, Object> parameters) {
        // The joiner builds a quoted IN list, so states Draft and Approved give state IN
        // ("Draft","Approved"). An empty joiner would still print state IN (""), which is why the
        // clause is added below only when the list is non-empty.
        StringJoiner stateJoiner = new StringJoiner("\",\"", "state IN (\"", "\")");
        options.getStates().forEach(stateJoiner::add);
        StringJoiner workflowJoiner = new StringJoiner("\",\"", "workflowname IN (\"", "\")");
        options.getWorkflows().forEach(workflowJoiner::add);
        // Worked example: states Draft and Approved, no workflows, a custom query space = DOC,
        // sort updated and order desc. These give awphasworkflow=true AND, then the grouped custom
        // query, then AND state IN ("Draft","Approved") ORDER BY lastModified desc.
        String cqlQuery = REPORT_CQL_FILTER;
        // parameters must hold a non-null cqlQuery entry, because toString() is called on it. A
        // blank value adds no clause; another goes inside parentheses, with its ORDER BY after them.
        cqlQuery = StringUtils.isNotBlank(parameters.get(CQL_QUERY_PARAM).toString()) ? cqlQuery + " AND " + CqlInnerGroup.ofCondition(parameters.get(CQL_QUERY_PARAM).toString()) : cqlQuery;
        cqlQuery = !options.getStates().isEmpty() ? cqlQuery + " AND " + stateJoiner : cqlQuery;
        cqlQuery = !options.getWorkflows().isEmpty() ? cqlQuery + " AND " + workflowJoiner : cqlQuery;
        // ORDER BY is always appended, whatever filters were added, and the sort order text is
        // inserted as given.
        cqlQuery = cqlQuery + " ORDER BY " + SORT_MAP.get(options.getSort()) + " " + options.getSortOrder();
        return cqlQuery;
    }

    /**
     * Entries keep the order of the search hits. Only WorkflowException is caught, so a hit that
     * fails in any other way, such as an entity that is not Content, ends the whole report with
     * that exception.
     */
    private List<ExportWorkflowStateReportEntry> buildReport(SearchPageResponse<SearchResult> searchResults) {
        List<ExportWorkflowStateReportEntry> report = new ArrayList<>();
        for (SearchResult result : searchResults) {
            try {
                report.add(buildEntry(result));
            } catch (WorkflowException e) {
                log.error(e.getMessage());
            }
        }
        return report;
    }

    private ExportWorkflowStateReportEntry buildEntry(SearchResult result) throws WorkflowException {
        // The hit's entity is read as Content, and its id is used to load the full page, which
        // supplies the title, links, creator, space and last modifier.
        AbstractPage page = pageManager.getAbstractPage(((Content) result.getEntity()).getId().asLong());
        if (page == null) {
            throw new WorkflowException("There was an error while creating the report.");
        }
        // May be null, in which case changed, changedBy and changedByComment stay null in the
        // entry.
        PageState pageState = stateAccessor.getLatestState(page);
        // Expanded properties arrive under the properties key of the content metadata. Each
        // property read below falls back to an empty model or an empty list when the hit lacks it,
        // so a page without read confirmation still gets an entry. The getValue().getValue() chain
        // passes the raw JSON text of the property to the mapper.
        EnrichableMap<String, JsonContentProperty> properties = (EnrichableMap) ((Content) result.getEntity()).getMetadata().get("properties");
        final StateReportData reportData = properties.get("comalaworkflows") != null ? stateReportMapper.map(properties.get("comalaworkflows").getValue().getValue()) : new StateReportData();
        final ReadAckContentPropertyModel readAckData = properties.get("readack") != null ? readAckContentMapper.map(properties.get("readack").getValue().getValue()) : new ReadAckContentPropertyModel();
        final List<String> lastFinalVersionApprovers = properties.get("comalaworkflowslastfinalversionapprovers") != null
                ? approvalUsersMapper.map(properties.get("comalaworkflowslastfinalversionapprovers").getValue().getValue()) : new ArrayList<>();
        // Date fields are parsed from stored text with the Confluence date format and stay null
        // when the source is null, and a missing creator or last modifier is shown as Anonymous.
        // The updated date comes from the search hit, while the other page fields come from the
        // loaded page.
        return ExportWorkflowStateReportEntry.builder()
                .title(page.getTitle())
                .pageLink(this.getBaseUrl() + page.getUrlPath())
                .approvedVersion(reportData.getLastFinalVersionNumber())
                .approvedVersionApprovers(lastFinalVersionApprovers)
                .approvedVersionLink(page.getIdAsString() != null ? this.getBaseUrl() + "/pages/releaseview.action?pageId=" + page.getIdAsString() : null)
                .approvedVersionDate(reportData.getLastFinalVersionDate() != null ? TimerUtils.parseDateWithConfluenceDateFormat(reportData.getLastFinalVersionDate()) : null)
                .changed(pageState != null && pageState.getDate() != null ? TimerUtils.parseDateWithConfluenceDateFormat(pageState.getDate()) : null)
                .changedBy(pageState != null && pageState.getPerformer() != null ? pageState.getPerformer() : null)
                .changedByComment(pageState != null && pageState.getComment() != null ? pageState.getComment() : null)
                .created(page.getCreationDate() != null ? TimerUtils.parseDateWithConfluenceDateFormat(page.getCreationDate()) : null)
                .createdBy(page.getCreator() != null ? page.getCreator().getName() : "Anonymous")
                .dueDate(reportData.getDueDate() != null ? TimerUtils.parseDateWithConfluenceDateFormat(reportData.getDueDate()) : null)
                .readConfirmation(readAckData.readAckStatus != null ? readAckData.readAckStatus : null)
                .state(reportData.getCurrentState())
                .space(page.getSpace().getName())
                .spaceLink(this.getBaseUrl() + page.getSpace().getUrlPath())
                .updated(SearchConf9Compatibility.getLastModifiedAt(result) != null ? TimerUtils.parseDateWithConfluenceDateFormat(SearchConf9Compatibility.getLastModifiedAt(result)) : null)
                .updatedBy(page.getLastModifier() != null ? page.getLastModifier().getName() : "Anonymous")
                .workflow(reportData.getWorkflowName())
                .build();
    }

    /**
     * Removes one trailing slash from the global base URL, so that joining it with a path that
     * starts with a slash, such as /pages/releaseview.action, gives a single slash; a blank or
     * null value is returned unchanged.
     */
    private String getBaseUrl() {
        String domainName = GeneralUtil.getGlobalSettings().getBaseUrl();
        if (StringUtils.isNotBlank(domainName) && domainName.endsWith("/")) {
            domainName = domainName.substring(0, domainName.length() - 1);
        }
        return domainName;
    }
}
