/*
 * Holds the server-to-cloud user and group mappings; both start as empty maps, so a new instance
 * gives empty maps rather than null until a setter replaces them.
 */
package com.brineren.confluence.cloud.migration.usecases;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class CloudMappings {
    Map<String, String> userMappings;
    Map<String, String> groupMappings;

    public CloudMappings() {
        this.userMappings = new HashMap<>();
        this.groupMappings = new HashMap<>();
    }
}
