/*
 * Holds a search request as final fields: a CQL string, comma-joined expand paths, and paging and
 * sort settings, all produced by the nested Builder. Options may be set in any order, because
 * build does the real work: for each selected action type it adds one condition on that type's
 * field with the user key, joins the conditions with OR, and collects each type's expand path.
 * Values that are invalid or not recognised leave the current setting in place.
 */
package com.brineren.confluence.documentActions.services.model.search;

import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlGroup;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlOperators;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class SearchQuery {

    private final String cql;
    private final String expand;
    private final int pageNumber;
    private final int pageLimit;
    private final List<SortingFields> sortingFields;
    private final SortingOrder ordering;

    private SearchQuery(String cql,
                        String expandedFields,
                        int pageNumber,
                        int pageLimit,
                        List<SortingFields> sortingFields,
                        SortingOrder ordering) {
        this.cql = cql;
        this.expand = expandedFields;
        this.pageNumber = pageNumber;
        this.pageLimit = pageLimit;
        this.sortingFields = sortingFields;
        this.ordering = ordering;
    }

    public String getCql() {
        return cql;
    }

    public String getExpand() {
        return expand;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getPageLimit() {
        return pageLimit;
    }

    public List<SortingFields> getSortingFields() {
        return sortingFields;
    }

    public SortingOrder getOrdering() {
        return ordering;
    }

    public static class Builder {
        public static final int DEFAULT_START_NUMBER = 0;
        public static final int DEFAULT_PAGE_LIMIT = 20;
        public static final List<SortingFields> DEFAULT_SORTING_FIELDS
                = Arrays.asList(SortingFields.DUE_DATE, SortingFields.ASSIGNMENT_DATE);
        public static final SortingOrder DEFAULT_SORTING_ORDER
                = SortingOrder.ASCENDING;

        /**
         * OR joining means a page matches when any one of the per-type conditions holds.
         */
        private final CqlGroup cqlGroup = new CqlGroup().joinOperator(CqlOperators.LogicalOperators.OR);
        /**
         * Because this is a set, each expand path appears once even if a type is listed twice;
         * HashSet iteration means the joined expand string has no fixed order.
         */
        private final Set<String> expandFields = new HashSet<>();
        private int start = DEFAULT_START_NUMBER;
        private int pageLimit = DEFAULT_PAGE_LIMIT;
        private List<SortingFields> sortingFields = DEFAULT_SORTING_FIELDS;
        private SortingOrder sortingOrder = DEFAULT_SORTING_ORDER;
        /**
         * Defaults to every action type, so a query that names no valid types still searches both
         * approvals and tasks.
         */
        private List<ActionTypes> typeFilters = Arrays.asList(ActionTypes.values());
        /**
         * Read only inside build, so whatever value is here at that moment goes into every
         * condition.
         */
        private String userkey = "";

        public Builder withStart(int start) {
            // A negative start falls back to 0, so -5 becomes 0; no upper bound is applied.
            this.start = start < 0 ? DEFAULT_START_NUMBER : start;
            return this;
        }

        public Builder withPageLimit(int pageLimit) {
            // A limit of zero or below becomes 20, so 0 gives 20 while 50 stays 50.
            this.pageLimit = pageLimit <= 0 ? DEFAULT_PAGE_LIMIT : pageLimit;
            return this;
        }

        /**
         * Keeps each piece returned by MiscUtils.splitAndTrim that names a sorting field, in the
         * given order, and drops unknown names. For example, "dueDate, bogus" gives [DUE_DATE]; if
         * no piece is recognised, the previous list stays.
         */
        public Builder withSortingFields(String sortingFields) {
            List<SortingFields> sortings = new ArrayList<>();
            for (String field : MiscUtils.splitAndTrim(sortingFields)) {
                final Optional<SortingFields> searchSortingOpt = SortingFields.fromString(field);
                searchSortingOpt.ifPresent(sortings::add);
            }
            if (!sortings.isEmpty()) {
                this.sortingFields = sortings;
            }
            return this;
        }

        /**
         * Only "asc" or "des", in any case, changes the order; any other text keeps the current
         * one.
         */
        public Builder withSortingOrder(String sortingOrder) {
            final Optional<SortingOrder> searchSortingOrder = SortingOrder.fromString(sortingOrder);
            searchSortingOrder.ifPresent(sorting -> this.sortingOrder = sorting);
            return this;
        }

        /**
         * Follows the same rule as withSortingFields: recognised names replace the filter list,
         * duplicates included. For example, "approval, foo" gives [APPROVAL], and text with no
         * valid names leaves the previous types.
         */
        public Builder withTypes(String types) {
            List<ActionTypes> typesToFilter = new ArrayList<>();
            for (String type : MiscUtils.splitAndTrim(types)) {
                final Optional<ActionTypes> actionTypeOpt = ActionTypes.fromString(type);
                actionTypeOpt.ifPresent(typesToFilter::add);
            }
            if (!typesToFilter.isEmpty()) {
                typeFilters = typesToFilter;
            }
            return this;
        }

        public Builder withUserkey(String userkey) {
            this.userkey = userkey;
            return this;
        }

        /**
         * Adds one condition pairing the field with a single-element list holding the current
         * userkey, and records the path to expand.
         */
        private void addActionToCql(String actionCqlField, String actionExpandedField) {
            cqlGroup.addCqlElement(new CqlParam(actionCqlField, Collections.singletonList(userkey)));
            expandFields.add(actionExpandedField);
        }

        /**
         * Conditions are added here rather than in withTypes or withUserkey, so the last type list
         * and user key set before this call are the ones used.
         */
        public SearchQuery build() {
            typeFilters.forEach(type ->
                    addActionToCql(type.getCqlField(), type.getExpandedField()));

            return new SearchQuery(
                    cqlGroup.toCqlString(),
                    String.join(",", expandFields),
                    start,
                    pageLimit,
                    sortingFields,
                    sortingOrder);
        }
    }
}
