package com.brineren.confluence.cloud.migration.usecases.contracts;

import java.util.Map;

/**
 * Defines the contract to "populate" different entities with cloud data usually from mapped  OnPrem Content Ids
 */
public interface CloudPopulationData<T> {
    /**
     * Given a list of cloudMappings will take all the key contained in the data from on prem to populate with the cloud Id
     */
    T populateCloudData(T data, Map<String, String> cloudMappings);
}
