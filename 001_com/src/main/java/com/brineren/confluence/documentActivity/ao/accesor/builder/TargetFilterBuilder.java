package com.brineren.confluence.documentActivity.ao.accesor.builder;

import com.brineren.confluence.documentActivity.service.model.DocumentActivityQuery;
import com.brineren.confluence.documentActivity.service.model.DocumentActivityQueryFilter;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.Query;

public class TargetFilterBuilder implements FilterBuilder {

    @Override
    public Query build(DocumentActivityQuery query) {
        DocumentActivityQueryFilter filters = query.getFilters();

        // With no filters or no target id, nothing is restricted and build returns null.
        if(filters != null && filters.getTargetId() != null) {
            List<Object> values = new ArrayList<>();
            String clause = "PAGE_ID = ?";

            values.add(filters.getTargetId());
            return Query.select().where(clause, values.toArray());
        }

        return null;
    }

    @Override
    public boolean shouldApply(final DocumentActivityQuery query) {
        // Same condition as build, so this is true exactly when build returns a query.
        DocumentActivityQueryFilter filters = query.getFilters();

        return filters != null && filters.getTargetId() != null;
    }
}
