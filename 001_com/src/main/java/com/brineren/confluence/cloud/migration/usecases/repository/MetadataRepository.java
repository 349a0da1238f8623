/*
 * Lookup contract returning the metadata property records attached to current content in one given
 * space.
 */
package com.brineren.confluence.cloud.migration.usecases.repository;

import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.cloud.migration.usecases.repository.entity.MetadataRecord;

import java.util.List;

public interface MetadataRepository {
    List<MetadataRecord> findAllMetadataBySpace(Space space);
}
