/*
 * Turns the query scope into an IN clause on PAGE_ID or SPACE_ID, binding one parameter per value.
 * Space keys are resolved to ids through the SpaceManager fetched from the plugin container on
 * each build.
 */
package com.brineren.confluence.documentActivity.ao.accesor.builder;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.brineren.confluence.documentActivity.service.model.DocumentActivityQueryScope;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.confluence.util.PluginContainerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.java.ao.Query;

/**
 * Restricts the records to the pages, or else the spaces, of the query scope.
 */
public class TargetFilterBuilder implements FilterBuilder {

    @Override
    public Query build(InternalDocumentActivityQuery query) {
        // Checking shouldApply here makes a null filters object or an empty scope return null
        // instead of throwing below.
        if (!shouldApply(query)) {
            return null;
        }
        DocumentActivityQueryScope scope = query.getFilters().getScope();
        List<Object> values = new ArrayList<>();
        String column;
        // Page ids take precedence: when both page ids and space keys are set, the space keys are
        // ignored.
        if (scope.getPageIds() != null && !scope.getPageIds().isEmpty()) {
            column = "PAGE_ID";
            values.addAll(scope.getPageIds());
        } else {
            // Records keep the space id, so the keys of the scope are turned into ids; an unknown
            // key matches nothing.
            SpaceManager spaceManager = PluginContainerManager.getComponent(SpaceManager.class);
            column = "SPACE_ID";
            values.addAll(scope.getSpaceKeys().stream()
                    .map(spaceManager::getSpace)
                    .filter(Objects::nonNull)
                    .map(Space::getId)
                    .collect(Collectors.toList()));
            // With every key unknown the list would be empty and the clause "SPACE_ID IN ()"
            // invalid. The -1 value keeps the clause valid and still in place, so the query does
            // not widen to every space.
            if (values.isEmpty()) {
                values.add(-1L);
            }
        }
        // E.g. keys [A, B] where only A resolves, to id 7, give "SPACE_ID IN (?)" with params [7].
        String placeHolder = values.stream().map(v -> "?").collect(Collectors.joining(","));
        return Query.select().where(column + " IN (" + placeHolder + ")", values.toArray());
    }

    @Override
    public boolean shouldApply(final InternalDocumentActivityQuery query) {
        // A scope is applied if either its page ids or its space keys are non-empty.
        DocumentActivityQueryScope scope = query.getFilters() != null ? query.getFilters().getScope() : null;
        return scope != null && ((scope.getPageIds() != null && !scope.getPageIds().isEmpty())
                || (scope.getSpaceKeys() != null && !scope.getSpaceKeys().isEmpty()));
    }
}
