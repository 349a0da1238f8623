/*
 * Contract for turning a per-page map of document activities into a Migration, either for a real
 * cloud migration or as debug output.
 */
package com.brineren.confluence.cloud.migration.usecases.contracts;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.brineren.confluence.cloud.migration.entity.domain.migration.Migration;
import com.brineren.confluence.documentActivity.domain.entities.Activity;

import java.util.List;
import java.util.Map;

public interface GenerateCloudMappings {
    /**
     * The real variant also receives the migration gateway, the server id and migration details,
     * alongside the page-to-activities report.
     */
    public Migration generateMigrationData(AppCloudMigrationGateway appCloudMigrationGateway, Map<AbstractPage, List<Activity>> analyticsReport, String serverId, MigrationDetailsV1 migrationDetails);

    /**
     * The debug variant builds a Migration from the report alone, without gateway, server id or
     * migration details.
     */
    Migration generateMigrationDebugData(Map<AbstractPage, List<Activity>> analyticsReport);
}
