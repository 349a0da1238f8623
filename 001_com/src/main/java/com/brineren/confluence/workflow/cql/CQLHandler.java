/*
 * Turns a group of CQL values into one search query. The values are collected into a set, so
 * repeats count once and their order is lost. Each distinct value is then mapped to a query by the
 * given producer, and the library helper combines the results with OR.
 */
package com.brineren.confluence.workflow.cql;

import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2FieldHandlerHelper;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class CQLHandler {

    public static <T> SearchQuery joinSingleValueQueries(Iterable<T> values, Function<T, ? extends SearchQuery> searchQueryProducer) {
        Set<T> valueSet = new HashSet<>();
        values.forEach(valueSet::add);
        Set<? extends SearchQuery> queries = valueSet.stream().map(searchQueryProducer).collect(Collectors.toSet());
        return V2FieldHandlerHelper.orIfNecessary(queries);
    }
}
