/*
 * Holds the JPQL query listing property rows of current content in one space whose key matches a
 * pattern, highest entity id first.
 */
package com.brineren.confluence.cloud.migration.usecases.repository.entity;

public class MetadataActivityDB {

    /**
     * Both :space_id and :metadata_key must be bound before execution; rows come back as entityId,
     * key, value, spaceId.
     */
    public static final String SQL_CONTENT_METADATA = "select propertySet.entityId as entityId, " +
            "propertySet.key as entityKey, " +
            "propertySet.stringVal as value, " +
            "content.space.id as spaceId from BucketPropertySetItem propertySet " +
            "inner join ContentEntityObject content on propertySet.entityId = content.id " +
            "where content.originalVersion is null and content.contentStatus = 'current' " +
            "and content.space.id = :space_id and propertySet.key not like 'metadata.awpState' " +
            "and propertySet.key like :metadata_key order by entityId desc";
}
