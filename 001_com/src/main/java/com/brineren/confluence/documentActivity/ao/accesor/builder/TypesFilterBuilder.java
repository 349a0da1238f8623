/*
 * Builds one parenthesised OR group from the query's type filters. A type with subtypes matches
 * only those subtypes, and a type without subtypes matches any subtype.
 */
package com.brineren.confluence.documentActivity.ao.accesor.builder;

import com.brineren.workflow.model.document.activity.DocumentActivityActionTypesFilter;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQueryFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.Query;

public class TypesFilterBuilder implements FilterBuilder {

    @Override
    public Query build(InternalDocumentActivityQuery query) {
        List<Object> values = new ArrayList<>();
        InternalDocumentActivityQueryFilter filters = query.getFilters();

        if(filters != null) {
            List<DocumentActivityActionTypesFilter> types = filters.getTypes();

            // A non-empty list guarantees at least one trailing " OR " for the trim below to
            // remove.
            if(types != null && !types.isEmpty()) {
                StringBuilder clause = new StringBuilder("( ");

                // Each entry adds its type before its subtypes, matching the order of its
                // placeholders, then appends " OR ".
                for (DocumentActivityActionTypesFilter type : types) {
                    if (type.getSubtypes() != null && !type.getSubtypes().isEmpty()) {
                        String placeHolder = type.getSubtypes().stream().map(s -> "?").collect(Collectors.joining(","));
                        clause.append("(ACTION_TYPE = ? AND ACTION_SUBTYPE IN (").append(placeHolder).append(") )");
                        values.add(type.getType());
                        values.addAll(type.getSubtypes());
                    } else {
                        clause.append("ACTION_TYPE = ?");
                        values.add(type.getType());
                    }
                    clause.append(" OR ");
                }

                // drop the trailing "OR " and close the group
                clause = new StringBuilder(clause.substring(0, clause.length() - 3) + ")");
                // E.g. [T1 with subtypes S1, S2; T2 with none] gives "( (ACTION_TYPE = ? AND
                // ACTION_SUBTYPE IN (?,?) ) OR ACTION_TYPE = ? )" with params [T1, S1, S2, T2].
                // The outer parentheses keep the ORs together if the group is joined with other
                // conditions.
                return Query.select().where(clause.toString(), values.toArray());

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
            List<DocumentActivityActionTypesFilter> types = filters.getTypes();

            return (types != null && !types.isEmpty());
        }

        return false;
    }
}
