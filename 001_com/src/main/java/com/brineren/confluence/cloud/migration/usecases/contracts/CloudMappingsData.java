package com.brineren.confluence.cloud.migration.usecases.contracts;

import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;

import java.util.Map;
import java.util.Set;

/**
 * A class that glues the data from different backup restore creating a mapping to obtain the data from the cloud
 */
public interface CloudMappingsData {

   /* Return a map with all cloud ids Mappped from on prem id, ALL ids. */
   Map<String, String> getCloudMappings(AppCloudMigrationGateway gateway, String transferId, String namespace);

   /**
    * Overload that also takes a set of external ids; the overload above returns every mapped id.
    */
   Map<String, String> getCloudMappings(AppCloudMigrationGateway gateway, String transferId, String namespace, Set<String> externalIds);
}
