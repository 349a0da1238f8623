/*
 * Declares how a Migration is built for a list of space keys, either inside a cloud transfer or,
 * through the debug overloads, without one.
 */
package com.brineren.confluence.cloud.migration.usecases.contracts;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.brineren.confluence.cloud.migration.entity.domain.migration.Migration;

import java.util.List;

public interface MigrationGenerator {

    /**
     * Besides the space keys, takes the cloud gateway, transfer id and migration details, and
     * passes any failure on as Exception.
     */
    Migration generate(
        AppCloudMigrationGateway appCloudMigrationGateway,
        List<String> spaceKeys,
        String transferId,
        MigrationDetailsV1 migrationDetails
    ) throws Exception;

    Migration debug(List<String> spaceKeys) throws Exception;
    /**
     * Builds from a single page rather than space keys.
     */
    Migration debug(AbstractPage abstractPage) throws Exception;
}
