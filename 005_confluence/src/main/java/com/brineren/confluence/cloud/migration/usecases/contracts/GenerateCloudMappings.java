/*
 * Contract for building a Migration from page activities grouped by page: one method also takes a
 * cloud migration gateway and a migration id, the other builds debug data from the grouped
 * activities alone.
 */
package com.brineren.confluence.cloud.migration.usecases.contracts;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.brineren.confluence.cloud.migration.entity.domain.migration.Migration;
import com.brineren.confluence.documentActivity.domain.entities.Activity;

import java.util.List;
import java.util.Map;

public interface GenerateCloudMappings
{
    Migration generateMigrationData(AppCloudMigrationGateway appCloudMigrationGateway, Map<AbstractPage, List<Activity>> activitiesGroupedByPage, String migrationId);
    Migration generateMigrationDebugData(Map<AbstractPage, List<Activity>> activitiesGroupedByPage);
}
