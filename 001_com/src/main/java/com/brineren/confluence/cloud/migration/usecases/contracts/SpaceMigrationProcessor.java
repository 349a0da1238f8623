package com.brineren.confluence.cloud.migration.usecases.contracts;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.brineren.confluence.cloud.migration.entity.domain.migration.Migration;

import java.util.List;

/** This processes the space based migration */
public interface SpaceMigrationProcessor {

    /**
     * Processes the space migration to cloud
     * @param cloudMigrationGateway -> defines migrations.
     * @return Migration
     * @throws Exception Exceps on Migrations.
     */
    Migration process(AppCloudMigrationGateway cloudMigrationGateway, List<String> spaceKeys, String transferId) throws Exception;

    /**
     * Debug runs take no cloud gateway, unlike process, and take space keys instead of a migration
     * id.
     */
    Migration debug(List<String> spaceKeys) throws Exception;

    /**
     * Single-item variant; the argument is an AbstractPage, not a space.
     */
    Migration debug(AbstractPage content) throws Exception;
}
