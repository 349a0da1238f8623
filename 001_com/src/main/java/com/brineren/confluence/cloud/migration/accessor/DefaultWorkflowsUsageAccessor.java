/*
 * Lists the spaces that hold workflow data by querying, through the JPA entity manager, content
 * items whose bucket property set carries either of two workflow property keys. Each result tuple
 * is turned into a WorkflowsUsageSpace of name and key.
 */
package com.brineren.confluence.cloud.migration.accessor;

import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.cloud.migration.accessor.model.WorkflowsUsageSpace;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Tuple;
import javax.persistence.TypedQuery;

import org.springframework.stereotype.Component;

@Component
public class DefaultWorkflowsUsageAccessor implements WorkflowsUsageAccessor {

    private final EntityManagerProvider entityManagerProvider;

    /**
     * This is an entity query, not table SQL: it joins property items to content by entity id and
     * content to space, and the group by collapses rows so a space is listed once however many
     * pages carry the keys. For example, three flagged pages in one space give one row.
     */
    private static final String SQL_WORKFLOWS_USAGE_PER_SPACE =
        "select space.name as SPACE_NAME, space.key as SPACE_KEY "
                + "from BucketPropertySetItem propertySet, ContentEntityObject content, Space space "
                + "where propertySet.entityId = content.id "
                + "and space.id = content.space.id "
                + "and (propertySet.key = 'com.brineren.states' OR propertySet.key= 'com.brineren.workflow.read-ack')"
                + "group by space.name, space.key";

    public DefaultWorkflowsUsageAccessor(@ComponentImport EntityManagerProvider entityManagerProvider) {
        this.entityManagerProvider = entityManagerProvider;
    }

    @Override
    public List<WorkflowsUsageSpace> getWorkflowsUsageBySpaces() {

        TypedQuery<Tuple> query =
                entityManagerProvider.getEntityManager().createQuery(SQL_WORKFLOWS_USAGE_PER_SPACE, Tuple.class);

        List<Tuple> workflowActivityItems = query.getResultList();

        return workflowActivityItems.stream()
                .map( record -> new WorkflowsUsageSpace((String)record.get("SPACE_NAME"), (String)record.get("SPACE_KEY")))
                .collect(Collectors.toList());

    }
}
