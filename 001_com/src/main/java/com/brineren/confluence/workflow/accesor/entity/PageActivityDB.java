/*
 * Holds HQL texts that find content carrying either of two property keys, bound as :states_key and
 * :read_key, either across one space (:space_id) or for a single item (:content_id); CONTENT_ID is
 * the alias the first query gives its column.
 */
package com.brineren.confluence.workflow.accesor.entity;

public class PageActivityDB
{

    /**
     * distinct keeps each content once even when it holds both keys, whereas the two queries below
     * return one row per matching property.
     */
    public static final String SQL_CONTENT_WORKFLOW_ACTIVITY_BY_SPACE = "select distinct propertySet.entityId as CONTENT_ID from BucketPropertySetItem propertySet inner join ContentEntityObject content on propertySet.entityId = content.id where content.space.id = :space_id and (propertySet.key = :states_key or propertySet.key = :read_key) ";
    public static final String SQL_HAS_WORKFLOW_ACTIVITY_BY_SPACE = "select propertySet.entityId from BucketPropertySetItem propertySet inner join ContentEntityObject content on propertySet.entityId = content.id where content.space.id = :space_id and (propertySet.key = :states_key or propertySet.key = :read_key) ";
    public static final String SQL_HAS_WORKFLOW_ACTIVITY_BY_CONTENT_ID = "select propertySet.entityId from BucketPropertySetItem propertySet inner join ContentEntityObject content on propertySet.entityId = content.id where content.id = :content_id and (propertySet.key = :states_key or propertySet.key = :read_key) ";
    
    public static final String CONTENT_ID = "CONTENT_ID";
    
}
