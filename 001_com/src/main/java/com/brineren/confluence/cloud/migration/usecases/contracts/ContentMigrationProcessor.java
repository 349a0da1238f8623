package com.brineren.confluence.cloud.migration.usecases.contracts;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.migration.app.disco.TransferInfo;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.brineren.confluence.cloud.migration.entity.domain.migration.Migration;

import java.util.List;
import java.util.Map;

/** This should process each content activity more or less to the cloud */
public interface ContentMigrationProcessor {
    /** Processes migration of all the activity from the Content Specified **/
    <T> Migration process(
            AppCloudMigrationGateway cloudMigrationGateway,
            Map<AbstractPage, T> cloudMappings,
            TransferInfo transferInfo,
            MigrationDetailsV1 migrationDetails
    ) throws Exception;

    /**
     * Debug the content of a list of spaces (space keys) and returns a Migration with all the processed data
     * @return Migration.
     */
    Migration debug(List<String> spaceKeys) throws Exception;

    /**
     * Debug a content and returns a Migration with all migration data processed
     * @return Migration
     */
    Migration debug(AbstractPage content) throws Exception;
}
