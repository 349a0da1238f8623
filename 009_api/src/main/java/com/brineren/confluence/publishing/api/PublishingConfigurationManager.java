/*
 * Declares one call linking two spaces under a publishing configuration; any checked Exception may
 * escape.
 */
package com.brineren.confluence.publishing.api;

import com.brineren.confluence.publishing.api.model.PublishingSpaceConfiguration;

public interface PublishingConfigurationManager {
    void linkSpacesToPublish(final String from, final String to, PublishingSpaceConfiguration config) throws Exception;
}
