/*
 * Builds a paging bound on MOMENT from the query's next-activity timestamp, with its direction
 * taken from the sort order.
 */
package com.brineren.confluence.documentActivity.ao.accesor.builder;

import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.workflow.model.document.activity.SortingOrder;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.Query;

public class MomentFilterBuilder implements FilterBuilder {

    @Override
    public Query build(InternalDocumentActivityQuery query) {
        if (query.getNextActivityTimestamp() != null) {
            List<Object> values = new ArrayList<>();
            String clause = "MOMENT";

            // Descending order keeps records at or before the timestamp; any other order,
            // including a null one, keeps those at or after. Both bounds are inclusive, so a
            // record exactly at the timestamp still matches.
            if (SortingOrder.desc.equals(query.getOrder())) {
                clause = clause + " <= ?";
            } else {
                clause = clause + " >= ?";
            }
            values.add(query.getNextActivityTimestamp());
            return Query.select().where(clause, values.toArray());
        }

        return null;
    }

    @Override
    public boolean shouldApply(final InternalDocumentActivityQuery query) {
        return (query.getNextActivityTimestamp() != null);
    }
}
