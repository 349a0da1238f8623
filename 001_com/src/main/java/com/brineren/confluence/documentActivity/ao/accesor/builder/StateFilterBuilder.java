/*
 * Restricts records to the state names in the query's filters, binding one parameter per name.
 * Both methods are null-safe on the filters and the list.
 */
package com.brineren.confluence.documentActivity.ao.accesor.builder;

import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQueryFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.Query;

public class StateFilterBuilder implements FilterBuilder {

    @Override
    public Query build(final InternalDocumentActivityQuery query) {
        InternalDocumentActivityQueryFilter filters = query.getFilters();

        if(filters != null) {
            List<String> states = filters.getStateNames();

            // A null or empty list yields null instead of "STATE_NAME IN ()", which is not valid
            // SQL.
            if(states != null && !states.isEmpty()) {
                // One "?" per name keeps placeholders and params in step; e.g. names [A, B] give
                // "STATE_NAME IN (?,?)" with params [A, B].
                String placeHolder = states.stream().map(s -> "?").collect(Collectors.joining(","));
                String clause = "STATE_NAME IN (" + placeHolder + ")";
                List<Object> values = new ArrayList<>(states);

                return Query.select().where(clause, values.toArray());
            }
        }

        return null;
    }

    /**
     * Uses the same checks as build, so it is true exactly when build returns a query.
     */
    @Override
    public boolean shouldApply(final InternalDocumentActivityQuery query) {
        InternalDocumentActivityQueryFilter filters = query.getFilters();

        if(filters != null) {
            List<String> states = filters.getStateNames();

            return (states != null && !states.isEmpty());
        }

        return false;
    }
}
