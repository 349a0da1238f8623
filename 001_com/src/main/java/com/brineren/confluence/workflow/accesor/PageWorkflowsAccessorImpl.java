/*
 * Reads workflow values stored as properties of content in one space. Content is joined to its
 * bucket property items whose key is in the given list and whose value is set in the short string
 * column, the text column or both. getPageWorkflowsInSpace turns each row into a record holding
 * the content id, the title and the value from the column chosen by the property type.
 * hasPageWorkflows applies the same filter and only tests whether at least one row exists.
 */
package com.brineren.confluence.workflow.accesor;

import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.brineren.confluence.workflow.accesor.entity.PageWorkflowsRecord;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Tuple;
import javax.persistence.TypedQuery;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

@Component
public class PageWorkflowsAccessorImpl implements PageWorkflowsAccessor {

    /**
     * Provides the entity manager that both queries are created on.
     */
    private final EntityManagerProvider entityManagerProvider;

    //property type whose value is stored in the short string column; other types use the text column.
    private static final int STRING_TYPE_VAL = 5;

    public PageWorkflowsAccessorImpl(EntityManagerProvider entityManagerProvider) {
        this.entityManagerProvider = entityManagerProvider;
    }

    @Override
    public @NotNull List<PageWorkflowsRecord> getPageWorkflowsInSpace(Long spaceId, List<String> pageWorkflowKeys) {
        // There is no content-status filter, so every content item in the space is considered.
        // Content that has several matching keys yields one row, and so one record, per key.
        TypedQuery<Tuple> query = entityManagerProvider.getEntityManager().createQuery(
            "SELECT C.id as contentId, C.title as title, OS.type as type, OS.textVal as longWorkflow, OS.stringVal as shortWorkflow "
            + "FROM ContentEntityObject C "
            + "JOIN BucketPropertySetItem OS ON C.id = OS.entityId "
            + "WHERE "
            + "    C.space.id = :spaceid "
            + "    AND OS.key IN (:pageworkflowdbkeys) "
            + "    AND (OS.stringVal IS NOT NULL OR OS.textVal IS NOT NULL) ",
            Tuple.class
        );

        query.setParameter("spaceid", spaceId);
        query.setParameter("pageworkflowdbkeys", pageWorkflowKeys);

        // The tuple aliases must match the select list exactly. The casts assume that the id maps
        // to Long, the type to Integer and both value columns to String.
        return query.getResultList().stream().map(
            record -> convertResultToRecord((Long) record.get("contentId"),(String) record.get("title"),
                (Integer) record.get("type"), (String) record.get("longWorkflow"), (String) record.get("shortWorkflow"))
            ).collect(Collectors.toList());
    }

    @Override
    public boolean hasPageWorkflows(Long spaceId, List<String> pageWorkflowKeys) {
        TypedQuery<Tuple> query = entityManagerProvider.getEntityManager().createQuery(
              "SELECT 1 "
            + "FROM ContentEntityObject C "
            + "JOIN BucketPropertySetItem OS ON C.id = OS.entityId "
            + "WHERE "
            + "    C.space.id = :spaceid "
            + "    AND OS.key IN (:pageworkflowdbkeys) "
            + "    AND (OS.stringVal IS NOT NULL OR OS.textVal IS NOT NULL) ",
            Tuple.class
        );

        query.setParameter("spaceid", spaceId);
        query.setParameter("pageworkflowdbkeys", pageWorkflowKeys);
        // setMaxResults(1) applies to the query itself, so both getResultList calls fetch at most
        // one row. The result is true as soon as any matching property exists.
        return query.setMaxResults(1).getResultList() != null && !query.getResultList().isEmpty();
    }

    private PageWorkflowsRecord convertResultToRecord(Long contentId, String title, Integer type, String longWorkflow, String shortWorkflow) {
        // Type 5 takes stringVal and every other type takes textVal. For example, a row with type
        // 5, stringVal "a" and textVal null yields "a", while the same row with type 6 yields
        // null. A null type column throws a NullPointerException when it is unboxed for the
        // comparison.
        String workflow = type == STRING_TYPE_VAL ? shortWorkflow : longWorkflow;
        return PageWorkflowsRecord.builder()
            .contentId(contentId)
            .title(title)
            .workflow(workflow)
            .build();
    }
}
