/*
 * Contract for processors that build a Migration from page ids, either for a cloud transfer
 * through the gateway or for debug runs.
 */
package com.brineren.confluence.cloud.migration.usecases.contracts;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.brineren.confluence.cloud.migration.entity.domain.migration.Migration;

import java.util.List;

public interface MigrationProcessor
{
    Migration process(AppCloudMigrationGateway gateway, List<String> pageIds, String migrationId, MigrationDetailsV1 migrationDetails) throws Exception;
    /**
     * Debug variants need no gateway, migration id or details; they take either page ids or a
     * single page object.
     */
    Migration debug(List<String> pageIds) throws Exception;
    Migration debug(AbstractPage page) throws Exception;
}
