/*
 * Holds the query text the metadata repository runs to read one space's metadata properties.
 */
package com.brineren.confluence.cloud.migration.usecases.repository.entity;

public class MetadataActivityDB {
    /**
     * Rows come sorted by entity id, highest first, and the metadata.awpState key is excluded.
     */
    public static final String SQL_CONTENT_METADATA =
            "select propertySet.entityId as entityId, propertySet.key as entityKey, propertySet.stringVal as value, content.space.id as spaceId from BucketPropertySetItem propertySet inner join ContentEntityObject content on propertySet.entityId = content.id where content.originalVersion is null and content.space.id = :space_id and propertySet.key not like 'metadata.awpState' and propertySet.key like :metadata_key order by entityId desc";
}
