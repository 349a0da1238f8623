package com.brineren.confluence.adhoclists.filter;

import com.brineren.confluence.adhoclists.model.Filter;
import com.brineren.confluence.adhoclists.model.ResolvedFilter;
import com.brineren.confluence.adhoclists.model.Table;
import com.brineren.confluence.adhoclists.model.TableViewContext;

import java.util.List;

/**
 * Suggests labels and stores, loads and resolves list filters per space and table.
 */
public interface FilterManager {
	List<String> getSuggestedLabels(String spaceKey, List<String> excludeLabels);
	void save(String spaceKey, Table table, Filter filter);
	Filter get(String spaceKey, Table table);
	ResolvedFilter resolve(Filter filter, TableViewContext viewContext);
}
