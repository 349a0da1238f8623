/*
 * Runs JPQL queries through the platform's entity manager to find current content in the given
 * spaces that carries a workflow state property and also has content permissions. Those
 * permissions are either set on the content itself or, for the View type, set on one of its
 * ancestors. The two find methods turn each result tuple into a record, passing a flag that marks
 * the restriction as direct or inherited. The two exists methods use similar filters, fetch at
 * most one row and report whether any row came back. Every query binds the space-key list to the
 * same named parameter.
 */
package com.brineren.confluence.workflow.accesor;

import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.workflow.accesor.entity.ContentRestrictionWorkflowRecord;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Tuple;
import javax.persistence.TypedQuery;

import org.springframework.stereotype.Component;

/**
 * An accessor that retrieves page workflows with page restrictions in a space by sinking the DB activity through JPA
 */
@Component
public class ContentRestrictionWorkflowRecordAccessorImpl implements ContentRestrictionWorkflowRecordAccessor {

    /**
     * Name of the IN-list parameter, shared by all four queries.
     */
    private static final String SPACE_KEYS = "spacekeys";

    private final EntityManagerProvider entityManagerProvider;

    public ContentRestrictionWorkflowRecordAccessorImpl(@ComponentImport EntityManagerProvider entityManagerProvider) {
        this.entityManagerProvider = entityManagerProvider;
    }

    @Override
    public List<ContentRestrictionWorkflowRecord> findAllContentRestrictionSpaceWorkflows(List<String> spaceKeyList) {
        // Each row is one pairing of a content item with one permission from one of its permission
        // sets. Content with two permission sets of three permissions each therefore appears six
        // times. The filter accepts a state in either the string or the text column, but only
        // stringVal is selected as state, so a row whose value sits only in the text column has a
        // null state.
        TypedQuery<Tuple> query = entityManagerProvider.getEntityManager().createQuery(
                  " select content.id as contentId, "
                + " content.title as title, "
                + " space.key as key, "
                + " permissionSet.type as type, "
                + " permission as permission, "
                + " contentProperty.stringVal as state "
                  // This extraction process is depending on the native confluence API
                + " from Space space "
                + " inner join ContentEntityObject content on content.space.id = space.id "
                + " inner join BucketPropertySetItem contentProperty on contentProperty.entityId = content.id "
                + " inner join ContentPermissionSet permissionSet on content.id = permissionSet.owningContent.id "
                + " inner join ContentPermission permission on permissionSet.id = permission.owningSet.id "
                + " where content.contentStatus = 'current' "
                + " and contentProperty.key = 'metadata.awpState' "
                + " and (contentProperty.stringVal is not null or contentProperty.textVal is not null) "
                + " and space.key in (:spacekeys)",
            Tuple.class);

        // The whole list is bound to the single named parameter and expands into the IN clause.
        query.setParameter(SPACE_KEYS, spaceKeyList);
        // false marks the restriction as set directly on the content.
        return query.getResultList().stream().map(queryRecord -> ContentRestrictionWorkflowRecord.map(queryRecord, false)).collect(Collectors.toList());
    }

    @Override
    public List<ContentRestrictionWorkflowRecord> findAllContentInheritedRestrictionSpaceWorkflows(List<String> spaceKeyList) {
        // content.ancestors pairs each content item with every ancestor that owns a View
        // permission set, so one item can produce a row per ancestor and per permission. distinct
        // removes only rows that match in every selected column, and ancestorId keeps rows from
        // different ancestors apart. Unlike the direct query, only the View permission-set type is
        // kept.
        TypedQuery<Tuple> query = entityManagerProvider.getEntityManager().createQuery(
                  " select distinct content.id as contentId, "
                + " content.title as title, "
                + " space.key as key, "
                + " permissionSet.type as type, "
                + " permission as permission, "
                + " contentProperty.stringVal as state, "
                + " ancestor.id as ancestorId "
                  // This extraction process is depending on the native confluence API
                + " from Space space "
                + " inner join ContentEntityObject content on content.space.id = space.id "
                + " inner join BucketPropertySetItem contentProperty on contentProperty.entityId = content.id "
                + " inner join content.ancestors ancestor "
                + " inner join ContentPermissionSet permissionSet on permissionSet.owningContent.id = ancestor.id "
                + " inner join ContentPermission permission on permissionSet.id = permission.owningSet.id "
                + " where content.contentStatus = 'current' "
                + " and contentProperty.key = 'metadata.awpState' "
                + " and (contentProperty.stringVal is not null or contentProperty.textVal is not null) "
                + " and permissionSet.type = 'View'"
                + " and space.key in (:spacekeys) ",
                Tuple.class);

        query.setParameter(SPACE_KEYS, spaceKeyList);
        // true marks the restriction as inherited; the record can take the ancestor id from the
        // tuple.
        return query.getResultList().stream().map(queryRecord -> ContentRestrictionWorkflowRecord.map(queryRecord, true)).collect(Collectors.toList());
    }

    @Override
    public boolean existsContentRestrictionSpaceWorkflows(List<String> spaceKeyList) {
        // Same joins and filters as findAllContentRestrictionSpaceWorkflows, but it selects a
        // constant. Limiting the result to one row means the database only has to find the first
        // match.
        TypedQuery<Tuple> query = entityManagerProvider.getEntityManager().createQuery(
                  " select 1 "
                  // This extraction process is depending on the native confluence API
                + " from Space space "
                + " inner join ContentEntityObject content on content.space.id = space.id "
                + " inner join BucketPropertySetItem contentProperty on contentProperty.entityId = content.id "
                + " inner join ContentPermissionSet permissionSet on content.id = permissionSet.owningContent.id "
                + " inner join ContentPermission permission on permissionSet.id = permission.owningSet.id "
                + " where content.contentStatus = 'current' "
                + " and contentProperty.key = 'metadata.awpState' "
                + " and (contentProperty.stringVal is not null or contentProperty.textVal is not null) "
                + " and space.key in (:spacekeys)",
            Tuple.class);
        query.setParameter(SPACE_KEYS, spaceKeyList);
        query.setMaxResults(1);
        // Any single row proves a match; an empty list means none.
        return !query.getResultList().isEmpty();
    }

    @Override
    public boolean existsContentInheritedRestrictionSpaceWorkflows(List<String> spaceKeyList) {
        // Finds the inherited case with a subquery instead of joining permissions onto the
        // ancestor. An ancestor qualifies only when it owns a View permission set holding at least
        // one permission. It must also lie in the same space as the content being checked, a
        // condition the find query does not impose.
        TypedQuery<Tuple> query = entityManagerProvider.getEntityManager().createQuery(
                  " select 1 "
                  // This extraction process is depending on the native confluence API
                + " from Space space "
                + " inner join ContentEntityObject content on content.space.id = space.id "
                + " inner join BucketPropertySetItem contentProperty on contentProperty.entityId = content.id "
                + " join content.ancestors a "
                + " where content.contentStatus = 'current' "
                + " and contentProperty.key = 'metadata.awpState' "
                + " and (contentProperty.stringVal is not null or contentProperty.textVal is not null) "
                + " and a.id in "
                    + "(Select c.id from ContentEntityObject c, ContentPermissionSet permissionSet, ContentPermission permission"
                    + " where c.id = permissionSet.owningContent.id "
                    + " and permissionSet.id = permission.owningSet.id "
                    + " and c.space.id = space.id"
                    + " and permissionSet.type = 'View')"
                + " and space.key in (:spacekeys) ",
                Tuple.class);
        query.setParameter(SPACE_KEYS, spaceKeyList);
        query.setMaxResults(1);
        // As in the direct check, one row is enough to answer true.
        return !query.getResultList().isEmpty();
    }
}
