/*
 * Defines a search restricted to the content index, with the given query and sort. The
 * constructor's last two arguments are passed as null.
 */
package com.brineren.confluence.adhoclists.utils;

import com.atlassian.confluence.search.v2.AbstractSearch;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.lucene.SearchIndex;

import java.util.EnumSet;

public class ComalaContentSearch extends AbstractSearch
{
  public ComalaContentSearch(SearchQuery searchQuery, SearchSort sort)
  {
    super(EnumSet.of(SearchIndex.CONTENT), searchQuery, sort, null, null);
  }
}
