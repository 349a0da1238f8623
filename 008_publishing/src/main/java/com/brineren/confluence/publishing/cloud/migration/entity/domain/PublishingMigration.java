/*
 * Lombok generates accessors, equals, hashCode, toString and a no-arg constructor. A new instance
 * starts at version "1" with an empty, non-null entity list.
 */
package com.brineren.confluence.publishing.cloud.migration.entity.domain;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class PublishingMigration {

    private String version = "1";

    private List<PublishingSpaceEntity> publishingEntities = new ArrayList<>();

    private String migrationPeerSEN;

}
