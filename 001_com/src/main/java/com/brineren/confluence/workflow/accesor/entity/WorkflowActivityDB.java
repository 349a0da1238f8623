/*
 * Holds HQL that counts, per space, the distinct content holding either bound key, restricted to
 * content whose originalVersion is null. The V2 query only lists those space ids. SPACE_ID and
 * NUM_PAGES are the column aliases.
 */
package com.brineren.confluence.workflow.accesor.entity;

public class WorkflowActivityDB {

    /**
     * Sorting by count descending puts the space with the most matching content first.
     */
    public static final String SQL_CONTENT_WORKFLOW_ACTIVITY = "select count(distinct propertySet.entityId) as NUM_PAGES, content.space.id as SPACE_ID from BucketPropertySetItem propertySet inner join ContentEntityObject content on propertySet.entityId = content.id where content.space.id is not null and content.originalVersion is null and (propertySet.key = :states_key or propertySet.key = :read_key) group by content.space.id order by NUM_PAGES desc";
    public static final String SQL_CONTENT_WORKFLOW_ACTIVITY_V2 = "select content.space.id as SPACE_ID from BucketPropertySetItem propertySet inner join ContentEntityObject content on propertySet.entityId = content.id where content.space.id is not null and content.originalVersion is null and (propertySet.key = :states_key or propertySet.key = :read_key) group by content.space.id ";
    public static final String SPACE_ID = "SPACE_ID";
    public static final String NUM_PAGES = "NUM_PAGES";
}
