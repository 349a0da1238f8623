/*
 * Translates local ids to cloud ids for one transfer and namespace by querying the migration
 * gateway in batches of at most 99 ids and merging each returned map into one result.
 */
package com.brineren.confluence.publishing.cloud.migration.usecases;

import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.brineren.confluence.publishing.cloud.migration.usecases.contracts.CloudMappingsData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CloudMappingsDataRetrievalUseCase implements CloudMappingsData {

    @Override
    public Map<String, String> getCloudMappings(AppCloudMigrationGateway gateway, String transferId, String nameSpace, Set<String> mappingIds) {
        final int MAX_SIZE = 99;

        Set<String> batch = new HashSet<>(MAX_SIZE);
        Map<String, String> mappings = new HashMap<>();

        for (String id: mappingIds) {
            batch.add(id);
            if (batch.size() == MAX_SIZE) {
                mappings.putAll(gateway.getMappingById(transferId, nameSpace, batch));
                batch = new HashSet<>(MAX_SIZE);
            }
        }
        // Flushes the final partial batch. For example, 250 ids give calls of 99, 99 and 52, while
        // an empty set makes no call and returns an empty map.
        if (!batch.isEmpty()) {
            mappings.putAll(gateway.getMappingById(transferId, nameSpace, batch));
        }

        return mappings;
    }
}
