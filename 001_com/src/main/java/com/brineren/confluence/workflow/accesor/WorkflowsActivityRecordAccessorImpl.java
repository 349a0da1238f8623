/*
 * Queries content properties that record workflow states or read-and-acknowledge activity, binding
 * the two fixed property keys as named parameters. findWorkflowActivity lists the spaces that have
 * such activity, with or without per-space page counts depending on a dark feature, and can return
 * one batch of spaces when a second dark feature is on. findAllWorkflowActivity is the unbatched
 * form. The remaining methods list the content with activity in one space, or test whether a space
 * or a single page has any activity.
 */
package com.brineren.confluence.workflow.accesor;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.workflow.accesor.entity.PageActivityRecord;
import com.brineren.confluence.workflow.accesor.entity.WorkflowActivityRecord;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.Tuple;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WorkflowsActivityRecordAccessorImpl implements WorkflowsActivityRecordAccessor {

    private static final Logger log = LoggerFactory.getLogger(WorkflowsActivityRecordAccessorImpl.class);

    /**
     * Parameter names bound by the queries below; each must match a ":name" in the query text.
     */
    private static final String STATES_KEY = "states_key";
    private static final String READ_KEY = "read_key";
    private static final String SPACE_ID = "space_id";
    private static final String CONTENT_ID = "content_id";
    /**
     * Property key that marks workflow state activity; READ_ACK_ACTIVITY_KEY marks
     * read-and-acknowledge activity, and either one counts as activity.
     */
    private static final String WORKFLOW_ACTIVITY_KEY = "com.brineren.states";
    private static final String READ_ACK_ACTIVITY_KEY = "com.brineren.readack.activities";

    private final EntityManagerProvider entityManagerProvider;
    private final DarkFeatureManager darkFeatureManager;

    public WorkflowsActivityRecordAccessorImpl(@ComponentImport EntityManagerProvider entityManagerProvider,
                                               @ComponentImport DarkFeatureManager darkFeatureManager) {
        this.entityManagerProvider = entityManagerProvider;
        this.darkFeatureManager = darkFeatureManager;
    }

    @Override
    public List<WorkflowActivityRecord> findAllWorkflowActivity() {
        // Null start and limit skip batching, so every space with activity is returned.
        return findWorkflowActivity(null, null);
    }

    @Override
    public List<WorkflowActivityRecord> findWorkflowActivity(Integer start, Integer limit) {
        String sqlQuery;
        // With the report.v2 flag on for all users, only space ids are selected, the records carry
        // a null page count and the spaces come in no defined order. Otherwise each space gets its
        // count of distinct content items with activity, and the spaces are sorted largest count
        // first. The same flag is read again after the query to pick the matching tuple mapping,
        // so the select list and that mapping must change together.
        if (darkFeatureManager.isEnabledForAllUsers("galdalin.workflows.docactivity.upgrade.report.v2").orElse(false)) {
            sqlQuery =
                  "select content.space.id as SPACE_ID"
                + " from BucketPropertySetItem propertySet"
                + " inner join ContentEntityObject content on propertySet.entityId = content.id"
                + " where content.space.id is not null"
                + " and content.originalVersion is null"
                + " and (propertySet.key = :states_key or propertySet.key = :read_key)"
                + " group by content.space.id ";
        } else {
            sqlQuery =
                  "select count(distinct propertySet.entityId) as NUM_PAGES, content.space.id as SPACE_ID"
                + " from BucketPropertySetItem propertySet"
                + " inner join ContentEntityObject content on propertySet.entityId = content.id"
                + " where content.space.id is not null"
                + " and content.originalVersion is null"
                + " and (propertySet.key = :states_key or propertySet.key = :read_key)"
                + " group by content.space.id"
                + " order by NUM_PAGES desc";
        }
        TypedQuery<Tuple> query = entityManagerProvider.getEntityManager().createQuery(sqlQuery, Tuple.class);
        query.setParameter(STATES_KEY, WORKFLOW_ACTIVITY_KEY);
        query.setParameter(READ_KEY, READ_ACK_ACTIVITY_KEY);

        // Without this flag, or without a limit (find all), start and limit are ignored and the
        // whole result is returned.
        if (Objects.nonNull(limit) && darkFeatureManager.isEnabledForAllUsers("galdalin.workflows.docactivity.upgrade.batches").orElse(false)) {
            // A null or negative start begins at the first row.
            int first = Objects.nonNull(start) && start > 0 ? start : 0;
            query.setFirstResult(first);
            // The row count covers both ends: start 100 with limit 200 fetches rows 100 to 200,
            // which is 101 rows. With a limit of 0 or less, 101 rows are fetched.
            query.setMaxResults(Objects.nonNull(limit) && limit > 0 ? Math.max(limit - first + 1, 0) : 101);
        }

        List<Tuple> workflowActivityItems = query.getResultList();
        if (darkFeatureManager.isEnabledForAllUsers("galdalin.workflows.docactivity.upgrade.report.v2").orElse(false)) {
            // Count-less mapping that matches the select list holding only SPACE_ID.
            return workflowActivityItems.stream()
                    .map(tuple -> new WorkflowActivityRecord(null, (Long) tuple.get("SPACE_ID")))
                    .collect(Collectors.toList());
        } else {
            return workflowActivityItems.stream()
                    .map(tuple -> new WorkflowActivityRecord((Long) tuple.get("NUM_PAGES"), (Long) tuple.get("SPACE_ID")))
                    .collect(Collectors.toList());
        }
    }

    @Override
    public List<PageActivityRecord> findAllWorkflowActivityBySpace(Long spaceId) {
        // distinct keeps a content item once even when it has both property keys or several
        // matching rows. Unlike the space report, this query does not filter on originalVersion.
        // Every record carries the spaceId that was passed in, not a value read from the row.
        TypedQuery<Tuple> query = entityManagerProvider.getEntityManager().createQuery(
              "select distinct propertySet.entityId as CONTENT_ID"
            + " from BucketPropertySetItem propertySet"
            + " inner join ContentEntityObject content on propertySet.entityId = content.id"
            + " where content.space.id = :space_id"
            + " and (propertySet.key = :states_key or propertySet.key = :read_key)",
              Tuple.class);

        query.setParameter(STATES_KEY, WORKFLOW_ACTIVITY_KEY);
        query.setParameter(READ_KEY, READ_ACK_ACTIVITY_KEY);
        query.setParameter(SPACE_ID, spaceId);

        List<Tuple> pageWorkflowActivityItems = query.getResultList();
        return pageWorkflowActivityItems.stream()
                .map(tuple -> new PageActivityRecord((Long) tuple.get("CONTENT_ID"), spaceId))
                .collect(Collectors.toList());
    }

    @Override
    public boolean hasWorkflowActivity(Long spaceId) {
        // Any exception while obtaining the entity manager or running the query is logged, and the
        // method then returns true. Callers therefore treat the space as having activity whenever
        // the check cannot run.
        try {
            TypedQuery<Tuple> query = entityManagerProvider.getEntityManager().createQuery(
                  "select propertySet.entityId from BucketPropertySetItem propertySet"
                + " inner join ContentEntityObject content on propertySet.entityId = content.id"
                + " where content.space.id = :space_id"
                + " and (propertySet.key = :states_key or propertySet.key = :read_key) ",
                  Tuple.class);

            query.setParameter(STATES_KEY, WORKFLOW_ACTIVITY_KEY);
            query.setParameter(READ_KEY, READ_ACK_ACTIVITY_KEY);
            query.setParameter(SPACE_ID, spaceId);
            // A single row is enough to prove that activity exists.
            query.setMaxResults(1);
            List<Tuple> results = query.getResultList();
            return results != null && !results.isEmpty();
        } catch (final Exception e) {
            log.error("Cannot be retrieved the hibernate session, probably because of a migration process involvement for space id {}: {}", spaceId, e.getMessage());
            return true;
        }
    }

    @Override
    public boolean hasWorkflowActivity(AbstractPage content) {
        // Unlike the space check, this one does not catch exceptions, so query failures reach the
        // caller. content must be non-null because its id is read for the parameter.
        TypedQuery<Tuple> query = entityManagerProvider.getEntityManager().createQuery(
                  "select propertySet.entityId from BucketPropertySetItem propertySet"
                        + " inner join ContentEntityObject content on propertySet.entityId = content.id"
                        + " where content.id = :content_id"
                        + " and (propertySet.key = :states_key or propertySet.key = :read_key) ",
                Tuple.class);

        query.setParameter(STATES_KEY, WORKFLOW_ACTIVITY_KEY);
        query.setParameter(READ_KEY, READ_ACK_ACTIVITY_KEY);
        query.setParameter(CONTENT_ID, content.getId());
        query.setMaxResults(1);
        List<Tuple> results = query.getResultList();
        // An empty result means the page has neither workflow state nor read-and-acknowledge
        // properties.
        return !results.isEmpty();
    }
}
