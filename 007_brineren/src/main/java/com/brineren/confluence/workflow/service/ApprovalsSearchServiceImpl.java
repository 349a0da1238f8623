/*
 * Answers workflow questions from the Confluence search index without loading content: the states
 * or assignees recorded for a space, whether a space has states, due-date timers or tasks, how
 * many pages and spaces carry workflow fields, and which pages fall due by a given moment. Each
 * search is built by the createSearchObject pair, and each InvalidSearchException is logged and
 * rethrown as a RuntimeException. State and assignee lists come from whitespace-separated tokens
 * stored in one index field, which getVector and getVectorPaginated split, optionally strip of
 * leading characters, and unmask. Expired pages are resolved from result handles through
 * PageManager.
 */
package com.brineren.confluence.workflow.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.InSpaceQuery;
import com.atlassian.confluence.search.v2.query.TermRangeQuery;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.workflow.WorkflowAdvancedConfigurationManager;
import com.brineren.confluence.workflow.model.WorkflowsSearchConfluence9CompatibilityBuilder;
import com.brineren.confluence.workflowreports.model.WorkflowReportOptions;
import com.brineren.confluence.workflowreports.search.LuceneHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ApprovalsSearchServiceImpl implements ApprovalsSearchService
{
	private final static Logger log = LoggerFactory.getLogger(ApprovalsSearchServiceImpl.class);

	/**
	 * Result cap used by getExpiredPages when the caller passes a batch size of zero or less.
	 */
	private final static int DOCS_PER_BATCH = 100;

	private final SearchManager searchManager;
	private final PageManager pageManager;
	private final WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager;
	private final ComalaI18nBean comalaI18nBean;
	
	public ApprovalsSearchServiceImpl(@ComponentImport   final SearchManager searchManager,
                               @ComponentImport  final PageManager pageManager,
											  final WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager,
											  final ComalaI18nBean comalaI18nBean)
	{
		this.searchManager = searchManager;
		this.pageManager = pageManager;
		this.workflowAdvancedConfigurationManager = workflowAdvancedConfigurationManager;
		this.comalaI18nBean = comalaI18nBean;
	}

	/**
	 * Uses the null-safe key builder and paged reading, unlike the other space-keyed lookups.
	 */
	public List<String> getSpaceStates(final String spaceKey)
	{
		return getVectorPaginated(LuceneHelper.makeStatesVectorKeyNullSafe(spaceKey));
	}

	/**
	 * Collects the distinct tokens of fieldName, paging when the configured search limit exceeds
	 * the per-search maximum. Example: limit 2500 and maximum 1000 give maxSearches = (2500 + 999)
	 * / 1000 = 3 and searchLimit = 1000, so offsets 0, 1000 and 2000 are tried. With limit 800 and
	 * maximum 1000, one search of 800 runs. The returned order is that of a HashSet.
	 */
	private List<String> getVectorPaginated(final String fieldName)
	{
		Set<String> allNames = new HashSet<>();
		SearchQuery query = BooleanQuery.builder()
								.addMust(WorkflowsSearchConfluence9CompatibilityBuilder.getFieldExistsQuery(fieldName))
								.build();		

		Set<String> requestedFields = new HashSet<>();
		requestedFields.add(fieldName);

		try
		{
			int    startOffset      = 0;				
			int    maxSearches      = 1;
			int    configSearchLimit = workflowAdvancedConfigurationManager.getSearchLimit();	
			int    searchLimit      = configSearchLimit;
			int    maxSearchLimit   = workflowAdvancedConfigurationManager.getMaxSearchLimit();			
			if (configSearchLimit > maxSearchLimit)
			{
				maxSearches = (configSearchLimit + maxSearchLimit - 1) / maxSearchLimit;
				searchLimit = maxSearchLimit;
			}
			// Seeded with the maximum so the first search always runs; the loop then stops once a
			// page returns fewer than maxSearchLimit results.
			int    numberOfResults  = maxSearchLimit;			
			for (int searches = 0; searches < maxSearches && numberOfResults >= maxSearchLimit; searches++) 
			{
				startOffset = searches * searchLimit;
				ISearch search = createSearchObject(query, startOffset, searchLimit);

				List<SearchResult> results = searchManager.search(search,requestedFields).getAll();

				// Tokens are split on single whitespace characters and blank ones dropped; then
				// the first character is removed and masked spaces are restored. The supplier
				// hands back allNames itself, so every batch adds into one set and repeats
				// collapse.
				results.stream()
					.map(result -> result.getField(fieldName))
					.filter(Objects::nonNull)
					.map(states -> states.split("\\s"))
					.flatMap(Stream::of)
					.filter(StringUtils::isNotBlank)
					.map(state -> LuceneHelper.unmaskSpaces(state.substring(1)))
					.collect(Collectors.toCollection(() -> allNames));

					numberOfResults = results.size();				
			}
		} 
		catch (InvalidSearchException e)
		{
			log.error("Error getting the count of " + fieldName, e);
			throw new RuntimeException(e);
		}

		return new ArrayList<>(allNames);
	}

	/**
	 * get the filtered states as stored in the index (same case)
	 *
	 * @param options
	 * @return the filtered list of existing states
	 */
	@Override
	public List<String> getFilteredSpaceStates(final WorkflowReportOptions options)
	{
		// Strips one leading character per token but reads at most ten documents. Each requested
		// name is trimmed and matched ignoring case, and the index spelling wins: " draft "
		// against an indexed "Draft" yields "Draft". Unmatched names are dropped.
		List<String> fullStatesList = getVector(LuceneHelper.makeStatesVectorKey(options.getSpaceKey()), 1);
		Set<String> states = new HashSet();
		for (String pageState : options.getStateNames())
		{
			fullStatesList.stream().filter(s -> pageState.trim().equalsIgnoreCase(s))
					.findFirst().ifPresent(states::add);
		}
		return new ArrayList<>(states);
	}


	public List<String> getSpaceAssignees(final String spaceKey)
	{
		// Assignee tokens are kept whole, with no leading character removed.
		return getVector(LuceneHelper.makeAssigneesVectorKey(spaceKey), 0);
	}

	public boolean hasStates(final String spaceKey)
	{
		final String fieldName = LuceneHelper.makeStatesVectorKey(spaceKey);
		return fieldExists(fieldName);
	}

	/**
	 * Reads up to ten documents with the timers field and returns true at the first token that,
	 * once unmasked, equals "Due date" ignoring case. No leading character is stripped here. A
	 * null result list or no match gives false.
	 */
	public boolean hasDueDate(final String spaceKey)
	{
		final String fieldName = LuceneHelper.makeTimersVectorKey(spaceKey);
		SearchQuery query = BooleanQuery.builder()
				.addMust(WorkflowsSearchConfluence9CompatibilityBuilder.getFieldExistsQuery(fieldName))
				.build();

		ISearch search = createSearchObject(10, query);
		try
		{
			final List<SearchResult> results = searchManager.search(search, null).getAll();
			if (null == results) return false;

			for (SearchResult result : results)
			{
				// Each whitespace-separated token is unmasked and compared, ignoring case.
				final String vector = result.getField(fieldName);
				if (vector != null && Stream.of(vector.split("\\s")).anyMatch(token -> "Due date".equalsIgnoreCase(LuceneHelper.unmaskSpaces(token))))
				{
					return true;
				}
			}
		} catch (InvalidSearchException e)
		{
			log.error("Error searching for index field: " + fieldName + "in space " +spaceKey, e);
			// Here the rethrown exception carries a localized message naming the field instead of
			// wrapping the cause, which is only logged.
			String errorMessage = comalaI18nBean.getText("com.brineren.workflow.lucene.getFieldVectorError", new Object[]{fieldName});
			throw new RuntimeException(errorMessage);
		}
		return false;
	}

	/**
	 * The space restriction limits the count to that space; the unfiltered total is used, so the
	 * limit of ten does not cap it.
	 */
	public boolean hasTasks(final String spaceKey)
	{
		final String fieldName = "hastasks";
		SearchQuery query = BooleanQuery.builder()
				.addMust(WorkflowsSearchConfluence9CompatibilityBuilder.getFieldExistsQuery(fieldName))
				.addMust(new InSpaceQuery(spaceKey))
				.build();

		ISearch search = createSearchObject(10, query);
		try
		{
			return (searchManager.search(search, null).getUnfilteredResultsCount() > 0);
		} catch (InvalidSearchException e)
		{
			log.error("Error checking existence of " + fieldName + " in space " + spaceKey, e);
			throw new RuntimeException(e);
		}
	}

	public List<AbstractPage> getExpiredPages(final Date dueDate, int batchSize)
	{
		// Matches earliestDueDate index terms above "0" up to and including dueDate in seconds,
		// since the lower bound is exclusive and the upper inclusive.
		TermRangeQuery query = new TermRangeQuery(
				"earliestDueDate",
				"0",
				LuceneHelper.luceneDateToSeconds(dueDate),
				false,
				true);

		// Only one batch is fetched per call.
		int numberOfResults = batchSize > 0 ? batchSize : DOCS_PER_BATCH;
		ISearch search = createSearchObject(numberOfResults, query);

		Set<String>handles;
		try
		{
			// A set is used so a page returned twice is loaded once.
			handles=searchManager.search(search, null)
					.getAll()
					.stream()
					.filter(Objects::nonNull)
					.map(res->res.getHandle().toString())
					.collect(Collectors.toSet());
		} catch (InvalidSearchException e)
		{
			log.error("Error getting expired pages", e);
			throw new RuntimeException(e);
		}

		return getPages(handles);

	}

	/**
	 * The unfiltered hit count is returned, so matches beyond the ten-result page are still
	 * counted.
	 */
	public int getNumberOfPagesWithWorkflow()
	{
		final String fieldName = "awpadhocworkflowctec";
		SearchQuery query = BooleanQuery.builder()
				.addMust(WorkflowsSearchConfluence9CompatibilityBuilder.getFieldExistsQuery(fieldName))
				.build();

		ISearch search = createSearchObject(10, query);
		try
		{
			return (searchManager.search(search, null).getUnfilteredResultsCount());
		} catch (InvalidSearchException e)
		{
			log.error("Error getting the count of " + fieldName, e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Counts distinct field values among the returned page of at most ten documents; a document
	 * lacking the value adds null, which counts as one entry.
	 */
	public int getNumberOfSpacesWithWorkflow()
	{
		final String fieldName = "awpadhocworkflowspaces";
		SearchQuery query = BooleanQuery.builder()
				.addMust(WorkflowsSearchConfluence9CompatibilityBuilder.getFieldExistsQuery(fieldName))
				.build();

		ISearch search = createSearchObject(10, query);
		try
		{

			Set spaces = new HashSet();
			final List<SearchResult> results = searchManager.search(search, null).getAll();
			results.forEach(result -> spaces.add(result.getField(fieldName)));
			return spaces.size();

		} catch (InvalidSearchException e)
		{
			log.error("Error getting the count of " + fieldName, e);
			throw new RuntimeException(e);
		}
	}





	/**
	 * Reads at most ten documents, drops tokens no longer than ignoredChars, strips that many
	 * leading characters and unmasks the rest. The contains check keeps first-seen order without
	 * repeats. Example with ignoredChars 1: "xDraft x" yields only "Draft".
	 */
	private List<String> getVector(final String fieldName, int ignoredChars)
	{
		List<String> allNames = new ArrayList<>();

		SearchQuery query = BooleanQuery.builder()
				.addMust(WorkflowsSearchConfluence9CompatibilityBuilder.getFieldExistsQuery(fieldName))
				.build();

		ISearch search = createSearchObject(10, query);
		try
		{
			SearchResults results = searchManager.search(search, null);

			results.getAll().forEach(result ->
			{
				final String indexedText = result.getField(fieldName);

				if (StringUtils.isNotBlank(indexedText))
				{
					for (String indexedState : indexedText.split("\\s"))
					{
						if (indexedState.length() > ignoredChars)
						{
							final String state = LuceneHelper.unmaskSpaces(indexedState.substring(ignoredChars));
							if (!allNames.contains(state))
							{
								allNames.add(state);
							}
						}

					}

				}
			});
		} catch (InvalidSearchException e)
		{
			log.error("Error getting the count of " + fieldName, e);
			throw new RuntimeException(e);
		}

		return allNames;
	}

	private boolean fieldExists(final String fieldName)
	{
		SearchQuery query = BooleanQuery.builder()
				.addMust(WorkflowsSearchConfluence9CompatibilityBuilder.getFieldExistsQuery(fieldName))
				.build();

		// maxResult=10 since the query is only to get the number of pages of this type.
		// Every returned result will have the field
		ISearch search = createSearchObject(10, query);
		try
		{
			return (searchManager.search(search, null).getUnfilteredResultsCount() > 0);
		} catch (InvalidSearchException e)
		{
			log.error("Error checking existence of " + fieldName, e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * A null or deleted page is skipped, and any parse or lookup exception only logs the handle,
	 * so the result can be shorter than handles. A handle without '-' parses from its start,
	 * because lastIndexOf returns -1.
	 */
	private List<AbstractPage> getPages(final Set<String> handles)
	{
		List<AbstractPage> pages = new ArrayList<>(handles.size());

		for (String handle : handles)
		{
			try
			{
				// the content id follows the last '-' of the handle
				long id = Long.parseLong(handle.substring(handle.lastIndexOf("-") + 1));
				AbstractPage page = pageManager.getAbstractPage(id);
				if (page != null && !page.isDeleted())
				{
					pages.add(page);
				}
			} catch (Exception e)
			{
				log.warn("invalid handle :" + handle);

			}
		}
		return pages;
	}

	/**
	 * Creates the search object to be used for the queries
	 * @param limit the maximum number of results for the search
	 * @param query the Query object to be used for the search
	 * @return ISearch the search object
	 */
	private ISearch createSearchObject(final int limit,
                                        final SearchQuery query)
	{
		// Single-page searches always start at offset zero.
		return createSearchObject(query, 0, limit);
	}

	/**
	 * 
	 * @param query Query object to be used for the search
	 * @param startOffset start offset for the search
	 * @param limit maxSearchlimit for the search
	 */
	private ISearch createSearchObject(final SearchQuery query,
                                        int           startOffset,
									    final int           limit) 
	{
		// Both overloads end here, so search construction for every query changes in this one
		// call.
		return WorkflowsSearchConfluence9CompatibilityBuilder.getContentSearch(query,null,startOffset,limit);		
	}
}
