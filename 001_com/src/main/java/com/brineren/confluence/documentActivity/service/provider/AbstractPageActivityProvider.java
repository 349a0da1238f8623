/*
 * Base for providers that read the activity of one Confluence content entity, with entries of type
 * T such as comments or version summaries. Subclasses set the activity type and subtypes they emit
 * in their constructors. shouldApply compares these with the query's type filters and declines any
 * query that filters by participants or state names. getContent resolves the single page from the
 * query scope, and each subclass keeps only the entries its own matchesFilters accepts.
 */
package com.brineren.confluence.documentActivity.service.provider;

import com.atlassian.confluence.api.service.exceptions.NotFoundException;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.service.model.DocumentActivityQueryScope;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQueryFilter;
import com.brineren.confluence.documentActivity.util.ActorUtils;

import java.util.List;

public abstract class AbstractPageActivityProvider<T> extends AbstractActivityProvider {
    protected final ContentEntityManager contentEntityManager;
    protected List<ActionType.Type> excludingTypes;
    protected ActionType.Type activityType;
    /**
     * Subtypes this provider emits; an empty list means a type filter's subtypes never narrow the
     * match.
     */
    protected List<ActionType.Subtype> activitySubtypes;

    public AbstractPageActivityProvider(ContentEntityManager contentEntityManager, ActorUtils actorUtils) {
        super(actorUtils);
        this.contentEntityManager = contentEntityManager;
    }


    /**
     * Decides whether one entry passes all of the query's filters; the subclass get methods call
     * it for each entry.
     */
    protected abstract boolean matchesFilters(T entry, InternalDocumentActivityQuery query);

    /**
     * Requires a scope with no space keys and exactly one page id: pageIds [42] loads entity 42,
     * [] or [42, 43] throw IllegalArgumentException, and an unknown id throws NotFoundException.
     */
    protected ContentEntityObject getContent(InternalDocumentActivityQuery query) {
        DocumentActivityQueryScope scope = query.getFilters().getScope();
        if (scope == null) {
            throw new IllegalArgumentException("Missing mandatory scope filter");
        }
        if (scope.getSpaceKeys() != null && !scope.getSpaceKeys().isEmpty()){
            throw new IllegalArgumentException("This type of query does not allow selecting spaces");
        }
        if (scope.getPageIds() != null && scope.getPageIds().size() > 1){
            throw new IllegalArgumentException("This type of query is intended for an scope of only one page");
        }
        if (scope.getPageIds() != null && !scope.getPageIds().isEmpty()) {
            ContentEntityObject ceo = contentEntityManager.getById(scope.getPageIds().get(0));

            if (ceo == null) {
                throw new NotFoundException("There is no content entity with this id: " + scope.getPageIds().get(0));
            }

            return ceo;
        } else {
            throw new IllegalArgumentException("Missing mandatory scope filter");
        }
    }

    @Override
    public boolean shouldApply(InternalDocumentActivityQuery query) {
        InternalDocumentActivityQueryFilter filters = query.getFilters();
        // Null filters accept every query; otherwise any participant or state-name filter makes
        // this provider decline, and the type filter must also match.
        return filters == null || ((filters.getParticipants() == null || filters.getParticipants().isEmpty()) &&
                (filters.getStateNames() == null || filters.getStateNames().isEmpty()) &&
                matchTypeAndSubtype(filters,this.activityType,this.activitySubtypes));
    }

    private boolean matchTypeAndSubtype(InternalDocumentActivityQueryFilter filters, ActionType.Type type, List<ActionType.Subtype> subtypes){
        // If type is not in the list, skip provider / return false
        return filters.getTypes()==null || filters.getTypes().stream().anyMatch(types -> {
            // If subtypes are not in the list, don't take in account subtype filter
            boolean applied = types.getType().equals(type.getValue());
            // Example: a filter entry for the page type whose subtypes name only page creation
            // matches a provider whose subtypes include PAGE_CREATED, while a provider with no
            // subtypes matches on type alone.
            if (subtypes != null && !subtypes.isEmpty() && types.getSubtypes() != null && !types.getSubtypes().isEmpty()) {
                applied = applied && types.getSubtypes().stream()
                        .anyMatch(subtype -> subtypes.contains(ActionType.Subtype.fromString(subtype)));
            }
            return applied;
        });
    }
}
