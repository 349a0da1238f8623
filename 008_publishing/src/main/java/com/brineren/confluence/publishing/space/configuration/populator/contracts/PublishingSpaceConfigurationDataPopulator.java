/*
 * Contract for turning a space into a configuration object of type T.
 */
package com.brineren.confluence.publishing.space.configuration.populator.contracts;

import com.atlassian.confluence.spaces.Space;

public interface PublishingSpaceConfigurationDataPopulator<T> {

    T populateConfigurationData(Space space);
}
