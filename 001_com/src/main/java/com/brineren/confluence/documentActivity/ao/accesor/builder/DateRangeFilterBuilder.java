/*
 * Turns the from and to dates of the query's filters into an inclusive range on MOMENT. When only
 * one date is set, the range has only that bound.
 */
package com.brineren.confluence.documentActivity.ao.accesor.builder;

import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.Query;

public class DateRangeFilterBuilder implements FilterBuilder {

    @Override
    public Query build(InternalDocumentActivityQuery query) {
        StringBuilder dateRangeWhere = new StringBuilder();
        List<Object> dateRangeParams = new ArrayList<>();

        if (query.getFilters().getFromDate() != null) {
            dateRangeWhere.append("MOMENT").append(" >= ? ");
            dateRangeParams.add(query.getFilters().getFromDate());
        }

        if (query.getFilters().getToDate() != null) {
            // AND is written only when the from bound came first; e.g. both dates set gives
            // "MOMENT >= ? AND MOMENT <= ? " with params [from, to].
            if (!dateRangeParams.isEmpty()) {
                dateRangeWhere.append("AND ");
            }
            dateRangeWhere.append("MOMENT").append(" <= ? ");
            dateRangeParams.add(query.getFilters().getToDate());
        }

        // With neither date set there is no clause, so null is returned, matching shouldApply
        // returning false.
        return dateRangeParams.isEmpty()
                ? null
                : Query.select().where(dateRangeWhere.toString(), dateRangeParams.toArray());
    }

    @Override
    public boolean shouldApply(InternalDocumentActivityQuery query) {
        return query.getFilters().getFromDate() != null || query.getFilters().getToDate() != null;
    }
}
