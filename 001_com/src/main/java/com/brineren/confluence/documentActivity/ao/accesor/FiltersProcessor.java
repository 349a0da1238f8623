/*
 * Combines the where clauses of several filter builders into one query. Each builder that applies
 * to the criteria builds a small Query. Their clauses are joined with AND in the builders' list
 * order, and their parameters are appended in the same order, so placeholders and values stay
 * aligned. needsDetailQuery tells the caller whether the users builder first needs activity ids
 * from the detail table.
 */
package com.brineren.confluence.documentActivity.ao.accesor;

import com.brineren.confluence.documentActivity.ao.accesor.builder.DateRangeFilterBuilder;
import com.brineren.confluence.documentActivity.ao.accesor.builder.FilterBuilder;
import com.brineren.confluence.documentActivity.ao.accesor.builder.MomentFilterBuilder;
import com.brineren.confluence.documentActivity.ao.accesor.builder.StateFilterBuilder;
import com.brineren.confluence.documentActivity.ao.accesor.builder.TargetFilterBuilder;
import com.brineren.confluence.documentActivity.ao.accesor.builder.TypesFilterBuilder;
import com.brineren.confluence.documentActivity.ao.accesor.builder.UsersFilterBuilder;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.java.ao.Query;

public class FiltersProcessor {

	private final List<FilterBuilder> filterBuilders;
	/**
	 * Kept apart from the list so needsDetailQuery can reach its users-specific checks; the cast
	 * there holds because the constructor assigns a UsersFilterBuilder.
	 */
	private final FilterBuilder usersFilterBuilder;

	public FiltersProcessor() {
		usersFilterBuilder = new UsersFilterBuilder();
		this.filterBuilders = Arrays.asList(
				new StateFilterBuilder(),
				new TargetFilterBuilder(),
				new MomentFilterBuilder(),
				new DateRangeFilterBuilder(),
				new TypesFilterBuilder(),
				usersFilterBuilder
		);
	}

	public void addFiltersToQuery(Query query, InternalDocumentActivityQuery criteria) {
		// A builder that returns null is dropped here, so it adds neither a clause nor values.
		final List<Query> filters = filterBuilders
				.stream()
				.filter(filterBuilder -> filterBuilder.shouldApply(criteria))
				.map(filterBuilder -> filterBuilder.build(criteria))
				.filter(Objects::nonNull)
				.collect(Collectors.toList());

		final List<String> whereClauses = new ArrayList<>();
		final List<Object> values = new ArrayList<>();

		filters.forEach(queryFilter -> {
			whereClauses.add(queryFilter.getWhereClause());
			Collections.addAll(values, queryFilter.getWhereParams());
		});

		String whereClause = String.join(" AND ", whereClauses);
		// When no filter applies, the query gets no where clause and is bounded only by the limit
		// and order already set on it.
		if (whereClause.length() > 0) {
			query.where(whereClause, values.toArray());
		}
	}

	public boolean needsDetailQuery(InternalDocumentActivityQuery query) {
		return ((UsersFilterBuilder) usersFilterBuilder).shouldApplyToParticipants(query)
				|| ((UsersFilterBuilder) usersFilterBuilder).shouldApplyToUsers(query);
	}

}
