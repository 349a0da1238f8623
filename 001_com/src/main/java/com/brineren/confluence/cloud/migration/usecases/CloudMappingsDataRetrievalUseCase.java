package com.brineren.confluence.cloud.migration.usecases;

import com.atlassian.migration.app.PaginatedMapping;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudMappingsData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class CloudMappingsDataRetrievalUseCase implements CloudMappingsData {

    /**
     * Returns the first page of mappings of the given namespace.
     * 
     * @param gateway,
     *            the cloud migration gateway
     * @param transferId,
     *            the id of the cloud migration transfer
     * @param namespace,
     *            the namespace of the mappings
     * @return the server-cloud mappings.
     */
    @Override
    public Map<String, String> getCloudMappings(AppCloudMigrationGateway gateway, String transferId,
            String namespace) {
        // Page size is 5000 and next() is called only once, so at most the first page of the
        // namespace is returned.
        PaginatedMapping userMapping = gateway.getPaginatedMapping(transferId, namespace, 5000);
        userMapping.next();
        return userMapping.getMapping();
    }

    /**
     * Returns the mappings of the given ids, requested in batches.
     * 
     * @param gateway,
     *            the cloud migration gateway
     * @param transferId,
     *            the id of the cloud migration transfer
     * @param namespace,
     *            the namespace of the mappings
     * @param mappingIds,
     *            the server ids to look up
     * @return the server-cloud mappings.
     */
    @Override
    public Map<String, String> getCloudMappings(AppCloudMigrationGateway gateway, String transferId,
            String namespace,
            Set<String> mappingIds) {
        // Ids are sent to the gateway in batches of at most 99. For example, 250 ids give calls of
        // 99, 99 and 52.
        final int MAX_SIZE = 99;
        Set<String> batch = new HashSet<>(MAX_SIZE);
        Map<String, String> mappings = new HashMap<>();

        for (String id : mappingIds) {
            log.debug("Retrieving mapping for id {}", id);
            batch.add(id);
            if (batch.size() == MAX_SIZE) {
                Map<String, String> gatewayMappings = gateway.getMappingById(transferId, namespace, batch);
                log.debug("Server-cloud mappings retrieved {}", gatewayMappings);
                mappings.putAll(gatewayMappings);
                // A fresh set is made after each call, so a batch already passed to the gateway is
                // never changed afterwards.
                batch = new HashSet<>(MAX_SIZE);
            }
        }
        // Sends the remaining ids. With no ids at all the gateway is never called and the result
        // is an empty map.
        if (!batch.isEmpty()) {
            Map<String, String> gatewayMappings = gateway.getMappingById(transferId, namespace, batch);
            log.debug("Last Server-cloud mappings retrieved {}", gatewayMappings);
            mappings.putAll(gatewayMappings);
        }
        return mappings;
    }
}
