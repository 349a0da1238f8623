/*
 * Filters page edits and comments by the users involved, checked against the actors and
 * participants lists of the query filters. An edit is judged by its contributor set, and a comment
 * by its creator and last modifier. A null filter, or empty actor and participant lists, lets
 * every activity through.
 */
package com.brineren.confluence.documentActivity.service.provider.confluence.filter;

import com.atlassian.confluence.core.VersionHistorySummary;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQueryFilter;
import com.brineren.confluence.documentActivity.service.provider.confluence.filter.contract.CommentActivityFilter;
import com.brineren.confluence.documentActivity.service.provider.confluence.filter.contract.PageEditActivityFilter;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class UserFilter implements PageEditActivityFilter, CommentActivityFilter {

    @Override
    public boolean filter(VersionHistorySummary version, InternalDocumentActivityQuery query) {

        return match(version.getContributorSet(), query.getFilters());
    }

    @Override
    public boolean filter(Comment comment, InternalDocumentActivityQuery query) {

        return match(Arrays.asList(comment.getCreator(), comment.getLastModifier()), query.getFilters());
    }

    /**
     * Participants are checked before actors, so a non-empty participants list rejects the
     * activity even when an actor would match.
     */
    private boolean match(Collection<ConfluenceUser> users, InternalDocumentActivityQueryFilter filters) {

        if(filters != null && filters.getParticipants() != null && !filters.getParticipants().isEmpty()) {
            // A participants filter never matches these activities.
            return false;
        }

        if(filters != null && filters.getActors() != null && !filters.getActors().isEmpty()) {

            Set<String> userKeys = new HashSet<>(filters.getActors() != null && !filters.getActors().isEmpty() ? filters.getActors() : Collections.emptyList());
            // Null users are dropped before their keys are read, and one user whose key string is
            // in the actors set is enough; actors {"k1"} with creator "k2" and last modifier "k1"
            // passes.
            return users.stream()
                    .filter(user -> user != null)
                    .map(user -> user.getKey().getStringValue())
                    .anyMatch(userKeys::contains);
        }

        return true;

    }
}
