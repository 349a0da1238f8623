package com.brineren.confluence.publishing.cloud.migration.usecases.contracts;

import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;

import java.util.Map;
import java.util.Set;

public interface CloudMappingsData {

    /**
     * Looks up cloud mappings for one transfer through the gateway, using page links given as a
     * JSON string plus a set of images to find.
     */
    Map<String, String> getCloudMappings (AppCloudMigrationGateway gateway,
                                          String transferId,
                                          String jsonPageLinks,
                                          Set<String> imagesToFind);

}
