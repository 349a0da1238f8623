package com.brineren.confluence.documentActivity.ao.accesor.builder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.java.ao.Query;

/**
 * Joins the where clauses of several filter queries with AND into one query, keeping each
 * placeholder paired with its value.
 */
public abstract class AbstractFilterProcessor {

    protected Query addFilters(Query query, List<Query> filters) {
        final List<String> whereClauses = new ArrayList<>();
        final List<Object> values = new ArrayList<>();
        filters.forEach(filter -> {
            whereClauses.add(filter.getWhereClause());
            Collections.addAll(values, filter.getWhereParams());
        });
        if (!whereClauses.isEmpty()) {
            query.where(String.join(" AND ", whereClauses), values.toArray());
        }
        return query;
    }
}
