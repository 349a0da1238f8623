package com.brineren.confluence.remotepublishing.config;

import java.util.List;

/**
 * Stores the remote publishing configurations of each space, by name.
 */
public interface RemotePublishingConfigurationManager {

    RemotePublishingConfiguration getSpaceConfiguration(String spaceKey, String name);

    List<RemotePublishingConfiguration> getSpaceConfigurations(String spaceKey);

    /**
     * Adds the configuration, or replaces the one with the same name.
     */
    void putSpaceConfiguration(String spaceKey, RemotePublishingConfiguration configuration);

    void removeSpaceConfiguration(String spaceKey, String name);
}
