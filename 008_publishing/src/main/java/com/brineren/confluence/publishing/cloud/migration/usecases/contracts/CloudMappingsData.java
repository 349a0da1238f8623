package com.brineren.confluence.publishing.cloud.migration.usecases.contracts;

import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;

import java.util.Map;
import java.util.Set;

public interface CloudMappingsData {

    /**
     * Looks up cloud mappings for one transfer through the gateway, for the mappingIds of one
     * nameSpace.
     */
    Map<String, String> getCloudMappings (AppCloudMigrationGateway gateway,
                                          String transferId,
                                          String nameSpace,
                                          Set<String> mappingIds);

}
