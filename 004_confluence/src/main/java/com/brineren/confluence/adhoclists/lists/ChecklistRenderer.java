/*
 * Contract for turning a checklist and its view context into output: markup for the list view, the
 * designer, a single page, or a list shown together with an exception, while renderPages returns
 * row data instead. Every method may fail with AdhocListsException.
 */
package com.brineren.confluence.adhoclists.lists;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.adhoclists.AdhocListsException;
import com.brineren.confluence.adhoclists.lists.model.Checklist;
import com.brineren.confluence.adhoclists.lists.model.ChecklistViewContext;
import com.brineren.confluence.adhoclists.lists.model.ListRows;
import com.brineren.confluence.adhoclists.model.Filter;

/**
 * Responsible for rendering the lists
 */
public interface ChecklistRenderer {
	/**
	 * Overload without a filter, marked deprecated; the filter-taking variant below is the one to
	 * call.
	 */
	@Deprecated
	public String renderChecklist(ChecklistViewContext context, Checklist list) throws AdhocListsException;

	public String renderChecklist(ChecklistViewContext context, Checklist list, Filter filter) throws AdhocListsException;

	public String renderChecklist(ChecklistViewContext context, Checklist list, AdhocListsException e) throws AdhocListsException;
	
	public String renderChecklistDesigner(ChecklistViewContext context, Checklist list) throws AdhocListsException;

	/**
	 * Takes one content object rather than a filter.
	 */
	public String renderPage(ChecklistViewContext context, Checklist checklist, AbstractPage content) throws AdhocListsException;

	/**
	 * Returns rows rather than markup. The parent page to filter by is passed apart from the filter.
	 */
	public ListRows renderPages(ChecklistViewContext context, Checklist checklist, Filter filter, Page parent) throws AdhocListsException;

}
