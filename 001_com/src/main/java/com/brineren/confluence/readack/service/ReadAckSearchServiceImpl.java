/*
 * Answers read confirmation questions from the Confluence search index. spaceHasReadAck combines a
 * read-ack query with a space query and checks for any hit. The count methods share
 * countOnFieldName, which counts indexed content carrying a given field.
 */
package com.brineren.confluence.readack.service;

import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.InSpaceQuery;
import com.atlassian.confluence.search.v2.sort.TitleSort;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.readack.reports.search.HasReadAckQuery;
import com.brineren.confluence.workflow.model.WorkflowsSearchConfluence9CompatibilityBuilder;

import java.util.Collection;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ReadAckSearchServiceImpl implements ReadAckSearchService {
    private static final Logger log = LoggerFactory.getLogger(ReadAckSearchServiceImpl.class);

    private final SearchManager searchManager;

    public ReadAckSearchServiceImpl(@ComponentImport SearchManager searchManager) {
        this.searchManager = searchManager;
    }

    @Override
    public boolean spaceHasReadAck(String spaceKey) {

        // Create query
        Collection<SearchQuery> queries = new HashSet<SearchQuery>();
        queries.add(new HasReadAckQuery("true"));
        queries.add(new InSpaceQuery(spaceKey));
        // Both queries go in as must clauses, so only content with a read ack inside that space
        // matches.
        SearchQuery query = new BooleanQuery(queries, null, null);

        // Ten results sorted by title are requested, though only whether any came back is used.
        ISearch search = WorkflowsSearchConfluence9CompatibilityBuilder.getContentSearch(query, new TitleSort(SearchSort.Order.ASCENDING), 0, 10);

        try {
            final SearchResults results = searchManager.search(search);
            if (results == null || results.size() <= 0) {
                return false;
            } else {
                return true;
            }

        } catch (InvalidSearchException e) {
            // An invalid search is printed and treated as no read ack, so the method returns
            // false.
            e.printStackTrace();
        }
        return false;

    }

    @Override
    public int getNumberOfPagesWithReadAck() {

        return countOnFieldName("pagehasreadack");
    }

    @Override
    public int getNumberOfWorkflowsWithReadAck() {

        return countOnFieldName("pageworkflowhasreadack");
    }

    @Override
    public int getNumberOfPagesWithStandaloneReadAck() {
        return countOnFieldName("pageHasStandaloneReadAck");
    }

    @Override
    public int getSpacesWithStandaloneReadAck() {
        return countOnFieldName("spaceHasStandaloneReadAck");
    }

    /**
     * Counts documents in which the field exists at all, whatever its value.
     */
    private int countOnFieldName(String fieldName) {

        SearchQuery query =  BooleanQuery.builder()
                .addMust(WorkflowsSearchConfluence9CompatibilityBuilder.getFieldExistsQuery(fieldName))
                .build();

        // The page size of 10 does not cap the count, because getUnfilteredResultsCount reports
        // the total number of hits.
        ISearch search = WorkflowsSearchConfluence9CompatibilityBuilder.getContentSearch(query, null, 0, 10);

        try {
            // The long total is narrowed to int.
            return (int) (searchManager.search(search, null).getUnfilteredResultsCount());

        } catch (InvalidSearchException e) {
            // Unlike spaceHasReadAck, an invalid search here is rethrown unchecked instead of
            // giving a default.
            log.error("Error getting the count of "+fieldName, e);
            throw new RuntimeException(e);
        }

    }
}
