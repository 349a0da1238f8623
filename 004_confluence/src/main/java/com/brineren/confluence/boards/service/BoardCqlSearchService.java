/*
 * Contract for searching pages by title within a board's resolved filter; the constants give the
 * minimum query length and the result page size used.
 */
package com.brineren.confluence.boards.service;

import com.brineren.confluence.adhoclists.model.ResolvedFilter;
import com.brineren.confluence.boards.rest.model.PageBasicInfo;

import java.util.List;

public interface BoardCqlSearchService {

    Integer MIN_CHARS_FOR_TITLE_SEARCH = 3;
    Integer MAX_PAGE_SEARCH_RESULTS = 5;

    List<PageBasicInfo> searchPagesByTitleAndFilter(String searchText, ResolvedFilter boardFilter, boolean searchAllSpaces);
}
