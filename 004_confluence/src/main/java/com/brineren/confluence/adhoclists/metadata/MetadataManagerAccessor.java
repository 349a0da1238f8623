/*
 * Supplies a MetadataManagerHolder wrapping the metadata manager for accessors to use.
 */
package com.brineren.confluence.adhoclists.metadata;

public interface MetadataManagerAccessor {
    MetadataManagerHolder getMetadataManager();
}
