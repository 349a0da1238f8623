package com.brineren.confluence.cloud.migration.usecases.contracts;

import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.brineren.confluence.cloud.migration.entity.domain.migration.Migration;

/**
 * This is the base class of all migration protocols
 */
public interface GlobalMigrationProcessor {

    /**
     * The migration process orchestrator, should be called to do the process
     *
     * @param cloudMigrationGateway -> gateway
     * @param migrationCycleId      -> Specific migration Id is a unique ID, if you are running this multiple times with different spaces that keyword can be passed, and the same per each space that the actuall id generated
     */
    Migration process(AppCloudMigrationGateway cloudMigrationGateway, String migrationCycleId) throws Exception;

    /*
     * Direct call only used for debug purposes
     */
    Migration debug() throws Exception;
}
