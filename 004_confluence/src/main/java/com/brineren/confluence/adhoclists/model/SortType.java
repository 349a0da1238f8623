/*
 * Holds a search order and a sort field for list content. The constructor maps a case-insensitive
 * sort name to a field, and any other input, including null, falls back to title. Every
 * constructor sets the order to ascending, and only setOrder changes it.
 */
package com.brineren.confluence.adhoclists.model;

import com.atlassian.confluence.search.v2.SearchSort;

public class SortType 	{
		private SearchSort.Order order;
		private SortBy sortBy;
		
		public enum SortBy
		{
			MODIFIED,
			CREATED,
			TITLE
		}
		
		/**
		 * For JAXB and JSON binding: the title sort, ascending.
		 */
		public SortType()
		{
			this(null);
		}

		public SortType(String sort)
		{
			// equalsIgnoreCase on a constant accepts null. For example, "Created" gives CREATED,
			// while null or "date" gives TITLE.
			if  ("modified".equalsIgnoreCase(sort))
			{
				order=SearchSort.Order.ASCENDING;
				sortBy=SortBy.MODIFIED;
			}
			else if ("created".equalsIgnoreCase(sort))
			{
				order=SearchSort.Order.ASCENDING;
				sortBy=SortBy.CREATED;
			}
			else //Default to title.
			{
				order=SearchSort.Order.ASCENDING;
				sortBy=SortBy.TITLE;
			}				
		}
		public SearchSort.Order getOrder() {
			return order;
		}
		public void setOrder(SearchSort.Order order) {
			this.order = order;
		}
		public SortBy getSortBy() {
			return sortBy;
		}
		public void setSortBy(SortBy sortBy) {
			this.sortBy = sortBy;
		}
	}
