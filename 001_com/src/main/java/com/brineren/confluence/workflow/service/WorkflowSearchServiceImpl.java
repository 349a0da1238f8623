/*
 * Answers those lookups from two sources. State and workflow names come straight from the
 * repositories. Everything else builds a Confluence v2 search query, wraps it into a content
 * search through WorkflowsSearchConfluence9CompatibilityBuilder, and reads either the result count
 * or stored index fields. Several index fields hold whitespace-separated tokens, which are split
 * and passed through LuceneHelper.unmaskSpaces before use. The only state held is the final
 * injected collaborators, so calls need no order, and a failed search is logged and rethrown as an
 * unchecked RuntimeException.
 */
package com.brineren.confluence.workflow.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.InSpaceQuery;
import com.atlassian.confluence.search.v2.query.TermRangeQuery;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.workflow.model.WorkflowsSearchConfluence9CompatibilityBuilder;
import com.brineren.confluence.workflow.stateRepository.WorkflowStateRepository;
import com.brineren.confluence.workflow.workflowNamesRepository.WorkflowNamesRepository;
import com.brineren.confluence.workflowreports.model.WorkflowReportOptions;
import com.brineren.confluence.workflowreports.search.LuceneHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WorkflowSearchServiceImpl implements WorkflowSearchService {
    private static final Logger log = LoggerFactory.getLogger(WorkflowSearchServiceImpl.class);
    /**
     * Result limit that getExpiredPages uses when the caller passes zero or a negative limit.
     */
    private static final int DOCS_PER_BATCH = 100;

    private final SearchManager searchManager;
    private final PageManager pageManager;
    private final ComalaI18nBean comalaI18nBean;
    private final WorkflowStateRepository workflowStateRepository;
    private final WorkflowNamesRepository workflowNamesRepository;

    public WorkflowSearchServiceImpl(@ComponentImport SearchManager searchManager,
                                     @ComponentImport PageManager pageManager,
                                     ComalaI18nBean comalaI18nBean,
                                     WorkflowStateRepository workflowStateRepository,
                                     WorkflowNamesRepository workflowNamesRepository) {
        this.searchManager = searchManager;
        this.pageManager = pageManager;
        this.comalaI18nBean = comalaI18nBean;
        this.workflowStateRepository = workflowStateRepository;
        this.workflowNamesRepository = workflowNamesRepository;
    }

    @Override
    public List<String> getSpaceStates(String spaceKey) {
        return workflowStateRepository.getStateNames(spaceKey);
    }

    @Override
    public List<String> getWorkflowNames() {
        return workflowNamesRepository.getWorkflowNames();
    }

    /**
     * Keeps only the requested state names that match a state of the space, ignoring case and
     * surrounding spaces, and returns them spelled as the repository spells them. A HashSet
     * removes repeats, so result order is not defined. Example: requested [" draft ", "DRAFT",
     * "Gone"] against space states ["Draft", "Review"] gives ["Draft"]; "Gone" has no match and is
     * dropped.
     */
    @Override
    public List<String> getFilteredSpaceStates(WorkflowReportOptions options) {
        List<String> fullStatesList = workflowStateRepository.getStateNames(options.getSpaceKey());
        Set<String> states = new HashSet<>();
        // Only the requested name is trimmed, so stored names must match exactly apart from case.
        for (String pageState : options.getStateNames()) {
            fullStatesList.stream()
                    .filter(s -> pageState.trim().equalsIgnoreCase(s))
                    .findFirst()
                    .ifPresent(states::add);
        }
        return new ArrayList<>(states);
    }

    /**
     * Assignee names come from a per-space index field keyed by
     * LuceneHelper.makeAssigneesVectorKey; a skip of 0 keeps each token whole.
     */
    @Override
    public List<String> getSpaceAssignees(String spaceKey) {
        return getVector(LuceneHelper.makeAssigneesVectorKey(spaceKey), 0);
    }

    /**
     * Answered from the state repository, not from the search index.
     */
    @Override
    public boolean hasStates(String spaceKey) {
        return !getSpaceStates(spaceKey).isEmpty();
    }

    /**
     * Looks for a token equal to "Due date", ignoring case and after unmasking, in the per-space
     * timers field of documents that have that field. The space is selected only through the field
     * name, and the search asks for at most 10 results.
     */
    @Override
    public boolean hasDueDate(String spaceKey) {
        String fieldName = LuceneHelper.makeTimersVectorKey(spaceKey);
        SearchQuery query = (SearchQuery) BooleanQuery.builder()
                .addMust(WorkflowsSearchConfluence9CompatibilityBuilder.getFieldExistsQuery(fieldName))
                .build();
        ISearch search = createSearchObject(10, query);
        try {
            List<SearchResult> results = searchManager.search(search, null).getAll();
            // A null result list is read as no due date.
            if (results == null) {
               return false;
            }
            for (SearchResult result : results) {
                String vector = result.getField(fieldName);
                if (StringUtils.isNotBlank(vector)) {
                    // Tokens are split on single whitespace characters, so an empty token from
                    // doubled spaces simply fails the comparison.
                    for (String token : vector.split("\\s")) {
                        String entryName = LuceneHelper.unmaskSpaces(token);
                        if ("Due date".equalsIgnoreCase(entryName)) {
                            return true;
                        }
                    }
                }
            }
        } catch (InvalidSearchException e) {
            log.error("Error searching for index field: " + fieldName + "in space " + spaceKey, e);
            // The thrown exception carries only the localized message; the original cause is kept
            // in the log entry above.
            String errorMessage = comalaI18nBean.getText("com.brineren.workflow.lucene.getFieldVectorError", new Object[]{fieldName});
            throw new RuntimeException(errorMessage);
        }
        return false;
    }

    /**
     * True when at least one document in the space has the hastasks field; see fieldExists.
     */
    @Override
    public boolean hasTasks(String spaceKey) {
        return fieldExists("hastasks", spaceKey);
    }

    /**
     * Finds pages whose earliestDueDate lies after "0" (exclusive) and up to the expiration date
     * in seconds (inclusive), then loads them. A non-positive maxResults falls back to
     * DOCS_PER_BATCH, so 0 requests 100 results.
     */
    @Override
    public List<AbstractPage> getExpiredPages(Date expirationDate, int maxResults) {
        TermRangeQuery query = new TermRangeQuery("earliestDueDate",
                "0",
                LuceneHelper.luceneDateToSeconds(expirationDate),
                false,
                true);
        ISearch search = createSearchObject(maxResults > 0 ? maxResults : DOCS_PER_BATCH, query);
        Set<String> handles;
        try {
            // Collecting into a set drops null results and duplicate handles before any page is
            // loaded.
            handles = searchManager.search(search, null).getAll()
                    .stream()
                    .filter(Objects::nonNull)
                    .map(res -> res.getHandle().toString())
                    .collect(Collectors.toSet());
        } catch (InvalidSearchException e) {
            log.error("Error getting expired pages", e);
            throw new RuntimeException(e);
        }

        return getPages(handles);
    }

    /**
     * Uses the unfiltered total count from the search, so the 10-result page size does not cap the
     * number returned.
     */
    @Override
    public int getNumberOfPagesWithWorkflow() {
        SearchQuery query = (SearchQuery) BooleanQuery.builder()
                .addMust(WorkflowsSearchConfluence9CompatibilityBuilder.getFieldExistsQuery("awpadhocworkflowctec"))
                .build();
        ISearch search = createSearchObject(10, query);
        try {
            return searchManager.search(search, null).getUnfilteredResultsCount();
        } catch (InvalidSearchException e) {
            log.error("Error getting the count of awpadhocworkflowctec", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Counts distinct values of the awpadhocworkflowspaces field among the returned results by
     * adding them to a set.
     */
    @Override
    public int getNumberOfSpacesWithWorkflow() {
        SearchQuery query = (SearchQuery) BooleanQuery.builder()
                .addMust(WorkflowsSearchConfluence9CompatibilityBuilder.getFieldExistsQuery("awpadhocworkflowspaces"))
                .build();
        ISearch search = createSearchObject(10, query);
        try {
            Set<String> spaces = new HashSet<>();
            searchManager.search(search, null).getAll().forEach(res -> spaces.add(res.getField("awpadhocworkflowspaces")));
            return spaces.size();
        } catch (InvalidSearchException e) {
            log.error("Error getting the count of awpadhocworkflowspaces", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Collects the distinct whitespace-separated tokens of field key from matching documents, in
     * first-seen order. The first skipNumSymbols characters of each token are removed before
     * unmasking, and tokens no longer than the skip are ignored. Example with skip 2: the field
     * "a1foo a1bar a1foo x" yields ["foo", "bar"] before unmasking, and "x" is dropped.
     */
    private List<String> getVector(String key, int skipNumSymbols) {
        List<String> stringList = new ArrayList<>();
        SearchQuery query = (SearchQuery) BooleanQuery.builder()
                .addMust(WorkflowsSearchConfluence9CompatibilityBuilder.getFieldExistsQuery(key))
                .build();
        ISearch search = createSearchObject(10, query);
        try {
            searchManager.search(search, null).getAll().forEach(res -> {
                String vector = res.getField(key);
                if (StringUtils.isNotBlank(vector)) {
                    for (String s : vector.split("\\s")) {
                        if (s.length() > skipNumSymbols) {
                            String state = LuceneHelper.unmaskSpaces(s.substring(skipNumSymbols));
                            // List.contains prevents repeats while keeping first-seen order, at a
                            // linear cost per token.
                            if (!stringList.contains(state)) {
                                stringList.add(state);
                            }
                        }
                    }
                }
            });
        } catch (InvalidSearchException e) {
            log.error("Error getting the count of " + key, e);
            throw new RuntimeException(e);
        }

        return stringList;
    }

    /**
     * Both conditions must hold, so the field being present only in other spaces gives false; any
     * single match in the unfiltered count is enough for true.
     */
    private boolean fieldExists(String fieldName, String spaceKey) {
        SearchQuery query = (SearchQuery) BooleanQuery.builder()
                .addMust(WorkflowsSearchConfluence9CompatibilityBuilder.getFieldExistsQuery(fieldName))
                .addMust(new InSpaceQuery(spaceKey))
                .build();
        ISearch search = createSearchObject(10, query);
        try {
            return searchManager.search(search, null).getUnfilteredResultsCount() > 0;
        } catch (InvalidSearchException e) {
            log.error("Error checking existence of " + fieldName, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Turns search handles into live pages. The numeric id is the text after the last '-', so a
     * handle ending in "-12345" loads page 12345; with no '-' the whole string is parsed.
     * Unparseable handles are logged and skipped, as are missing or deleted pages, so the result
     * may be shorter than the input and follows the set's iteration order.
     */
    private List<AbstractPage> getPages(Set<String> ids) {
        List<AbstractPage> items = new ArrayList<>(ids.size());
        for (String id : ids) {
            try {
                long pageId = Long.parseLong(id.substring(id.lastIndexOf("-") + 1));
                AbstractPage page = pageManager.getAbstractPage(pageId);
                if (page != null && !page.isDeleted()) {
                    items.add(page);
                }
            } catch (Exception e) {
                log.warn("invalid handle :" + id);
            }
        }
        return items;
    }

    /**
     * Shorthand for a search that starts at offset 0.
     */
    private ISearch createSearchObject(int numResults, SearchQuery query) {
        return createSearchObject(query, 0, numResults);
    }

    /**
     * Every search in this class is built here through the compatibility builder from the query,
     * offset and page size.
     */
    private ISearch createSearchObject(SearchQuery query, int startFrom, int numResults) {
        return WorkflowsSearchConfluence9CompatibilityBuilder.getContentSearch(query, null, startFrom, numResults);
    }

}
