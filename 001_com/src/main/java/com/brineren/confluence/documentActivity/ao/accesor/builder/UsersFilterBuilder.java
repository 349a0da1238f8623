/*
 * Builds the user condition from three optional filters. Actors are matched on ACTOR_ID,
 * participants on record ID through precomputed record ids, and users on either. Each filter that
 * yields a sub-query adds its clause and params, joined with AND in the order actors,
 * participants, users. A Workflows user in an actor or user list is swapped for three app actor
 * ids by editing the list passed in.
 */
package com.brineren.confluence.documentActivity.ao.accesor.builder;

import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.confluence.license.WorkflowsFeatureManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;

public class UsersFilterBuilder implements FilterBuilder {
    @Override
    public Query build(InternalDocumentActivityQuery query) {
        // The shouldApply gate makes null filters return null, since the code below calls
        // getFilters() without a null check.
        if(shouldApply(query)) {
            StringBuilder clause = new StringBuilder();
            List<Object> clauseParams = new ArrayList<>();
            List<String> recordIdsFromParticipants = null;
            List<String> recordIdsFromUsers = null;

            // Only null participants skip this branch. An empty participants list, or missing
            // record ids, still yields an empty list here, and so an always-present ID clause
            // below.
            if(query.getFilters().getParticipants() != null) {
                recordIdsFromParticipants = query.getFilters().getRecordIdsFromParticipants() != null ?
                        query.getFilters().getRecordIdsFromParticipants() : Collections.emptyList();
            }

            // Missing record ids become an empty list, which getUsersQuery treats as no
            // participants, so the query falls back to matching actors only.
            if(query.getFilters().getUsers() != null) {
                recordIdsFromUsers = query.getFilters().getRecordIdsFromUsers() != null ?
                        query.getFilters().getRecordIdsFromUsers() : Collections.emptyList();
            }

            // the non-null sub-queries are joined with AND
            Stream.of(
                getActorsQuery(query.getFilters().getActors()),
                getParticipantsQuery(recordIdsFromParticipants),
                getUsersQuery(query.getFilters().getUsers(), recordIdsFromUsers)
            ).filter(Objects::nonNull)
            .forEach(userQuery -> {
                // The first fragment gets no AND. Clause text and params are appended in the same
                // order, so placeholders and values line up.
                if(!clause.toString().isEmpty()) {
                    clause.append(" AND ");
                }
                clause.append(userQuery.getWhereClause());
                Collections.addAll(clauseParams, userQuery.getWhereParams());
            });

            if(!StringUtils.isEmpty(clause)) {
                return Query.select().where(clause.toString(), clauseParams.toArray());
            }
        }

        return null;
    }

    /**
     * True when any of the three lists is non-empty, although build also adds fragments for lists
     * that are non-null but empty.
     */
    @Override
    public boolean shouldApply(InternalDocumentActivityQuery query) {
        return shouldApplyToActors(query) || shouldApplyToParticipants(query) || shouldApplyToUsers(query);
    }

    public boolean shouldApplyToActors(InternalDocumentActivityQuery query) {
        return query.getFilters() != null &&
                query.getFilters().getActors() != null &&
                !query.getFilters().getActors().isEmpty();
    }

    public boolean shouldApplyToParticipants(InternalDocumentActivityQuery query) {
        return query.getFilters() != null &&
                query.getFilters().getParticipants() != null &&
                !query.getFilters().getParticipants().isEmpty();
    }

    public boolean shouldApplyToUsers(InternalDocumentActivityQuery query) {
        return query.getFilters() != null &&
                query.getFilters().getUsers() != null &&
                !query.getFilters().getUsers().isEmpty();
    }

    private Query getActorsQuery(List<String> actors) {
        if(actors != null) {
            StringBuilder clause = new StringBuilder();

            // Replace the Workflows user with the app actor ids
            if (actors.removeIf(WorkflowsFeatureManagerImpl::isWorkflowsUser)) {
                actors.addAll(Arrays.asList("com.brineren.workflow", "com.brineren.cloud.approvals", "com.brineren.workflow.approvals"));
            }

            String placeHolder = actors.stream().map(s -> "?").collect(Collectors.joining(","));

            // An empty list gives "ACTOR_ID IN ('NO_ACTOR')" with no params, keeping the SQL valid
            // while the filter stays applied. E.g. [u1, u2] gives "ACTOR_ID IN (?,?)".
            clause.append("ACTOR_ID IN (")
                    .append(StringUtils.isEmpty(placeHolder) ? "'NO_ACTOR'" : placeHolder)
                    .append(")");

            return Query.select().where(clause.toString(), actors.toArray());
        }

        return null;
    }

    private Query getParticipantsQuery(List<String> participantIds) {
        if(participantIds != null) {
            StringBuilder clause = new StringBuilder();
            String userKeyPlaceHolder = participantIds.stream().map(s -> "?").collect(Collectors.joining(","));

            // Matches the record ID, not the actor. An empty list falls back to the fixed
            // 'NO_PARTICIPANTS' literal in the same way.
            clause.append("ID IN (")
                    .append(StringUtils.isEmpty(userKeyPlaceHolder) ? "'NO_PARTICIPANTS'" : userKeyPlaceHolder)
                    .append(")");

            return Query.select().where(clause.toString(), participantIds.toArray());
        }

        return null;
    }

    private Query getUsersQuery(List<String> users, List<String> participantIds) {

        boolean hasUsers = (users != null && !users.isEmpty());
        boolean hasParticipants = (participantIds != null && !participantIds.isEmpty());

        // E.g. users [u1] and record ids [r1, r2] give "(ACTOR_ID IN (?) OR ID IN (?,?))" with
        // params [u1, r1, r2]. Actor params come first to match the clause order.
        if(hasUsers && hasParticipants) {
            // Replace the Workflows user with the app actor ids
            if (users.removeIf(WorkflowsFeatureManagerImpl::isWorkflowsUser)) {
                users.addAll(Arrays.asList("com.brineren.workflow", "com.brineren.cloud.approvals", "com.brineren.workflow.approvals"));
            }

            Query actorsQuery = getActorsQuery(users);
            Query participantsQuery = getParticipantsQuery(participantIds);
            String clause = "(" + actorsQuery.getWhereClause() + " OR " + participantsQuery.getWhereClause() + ")";

            List<Object> params = new ArrayList<>();
            Collections.addAll(params, actorsQuery.getWhereParams());
            Collections.addAll(params, participantsQuery.getWhereParams());

            return Query.select().where(clause, params.toArray());
        } else if(hasUsers) {
            return getActorsQuery(users);
        } else if(hasParticipants) {
            return getParticipantsQuery(participantIds);
        }
        return null;
    }
}
