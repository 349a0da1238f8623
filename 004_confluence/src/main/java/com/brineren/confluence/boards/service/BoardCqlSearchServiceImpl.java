/*
 * Finds pages whose title starts with typed text, limited by a board's resolved filter.
 * searchPagesByTitleAndFilter builds a CQL query and runs it through CQLSearchService for one page
 * of results. It then drops results nested deeper than the filter's depth and maps the rest to id
 * and title pairs. Depth is only enforced under a parent page, where ancestors are expanded.
 */
package com.brineren.confluence.boards.service;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.labels.Label;
import com.brineren.confluence.adhoclists.model.ResolvedFilter;
import com.brineren.confluence.boards.rest.model.PageBasicInfo;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BoardCqlSearchServiceImpl implements BoardCqlSearchService {

    private final CQLSearchService cqlSearchService;

    @Autowired
    public BoardCqlSearchServiceImpl(
            CQLSearchService cqlSearchService) {
        this.cqlSearchService = cqlSearchService;
    }

    public List<PageBasicInfo> searchPagesByTitleAndFilter(String searchText, ResolvedFilter boardFilter, boolean searchAllSpaces) {

        // Text shorter than three characters returns an empty list without querying; "ab" gives
        // nothing, "abc" searches.
        if (searchText.length() >= BoardCqlSearchService.MIN_CHARS_FOR_TITLE_SEARCH) {
            String cqlQuery = generatePageSearchCqlByTitleAndFilter(searchText, boardFilter, searchAllSpaces);
            PageResponse<Content> pageResponse;
            int depth = boardFilter.getDepth();
            // depth work only when a parent page is set
            if (!boardFilter.isAllSpaces() && boardFilter.getParentPage() != null && depth > 0) {
                // Ancestors are expanded only here, because the depth check needs each result's
                // ancestor count. Depth becomes absolute: a parent with 2 ancestors and depth 1
                // gives 3, so a direct child (3 ancestors) is kept and a grandchild (4) is
                // dropped.
                pageResponse = cqlSearchService.searchContent(cqlQuery, new SimplePageRequest(0, BoardCqlSearchService.MAX_PAGE_SEARCH_RESULTS), new Expansion("ancestors"));
                depth = boardFilter.getParentPage() != null && boardFilter.getParentPage().getAncestors() != null ? depth + boardFilter.getParentPage().getAncestors().size() : depth;
            } else {
                pageResponse = cqlSearchService.searchContent(cqlQuery, new SimplePageRequest(0, BoardCqlSearchService.MAX_PAGE_SEARCH_RESULTS));
                // Zero disables the depth check, so results fetched without the ancestors
                // expansion are never asked for them.
                depth = 0;
            }
            return filterAndTransformContentSearchResults(depth, pageResponse);
        }
        return Collections.emptyList();
    }

    private List<PageBasicInfo> filterAndTransformContentSearchResults(int depth, PageResponse<Content> pageResponse) {
        // Filtering runs after at most five results are fetched, so fewer than five may come back.
        return pageResponse.getResults()
                .stream()
                .filter(content -> depth == 0 || depth >= content.getAncestors().size())
                .map(content -> new PageBasicInfo(content.getId().serialise(), content.getTitle()))
                .collect(Collectors.toList());
    }

    private String generatePageSearchCqlByTitleAndFilter(String searchText, ResolvedFilter boardFilter, boolean searchAllSpaces) {
        // Text ab"c becomes title ~ "ab\"c*", a prefix match on the title.
        StringBuilder cqlQuery = new StringBuilder("type = page AND title ~ \"" + escapeCqlString(searchText) + "*\"");
        if(!boardFilter.isAllSpaces() && boardFilter.getParentPage() != null) {
            cqlQuery.append(" AND ancestor = " + boardFilter.getParentPage().getId());
        } else if (!boardFilter.isAllSpaces() || !searchAllSpaces) {
            if(StringUtils.isNotBlank(boardFilter.getSpaceKey())) {
                cqlQuery.append(" AND space.key = \"" + boardFilter.getSpaceKey() + "\"");
            }
        }
        cqlQuery.append(generateLabelFilter(boardFilter.getLabelsList()));
        return cqlQuery.toString();
    }

    // escapes backslashes and double quotes so user text stays inside a quoted CQL string
    private String escapeCqlString(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private String generateLabelFilter(List<Label> labels) {
        StringBuilder condition = new StringBuilder();
        // Each label adds its own AND clause, so a page must carry every label; an empty list adds
        // nothing.
        for (Label label : labels) {
            condition.append(" AND label = \"" + label.toString() + "\"");
        }
        return condition.toString();
    }
}
