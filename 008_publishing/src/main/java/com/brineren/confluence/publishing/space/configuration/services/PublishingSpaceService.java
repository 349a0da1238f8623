/*
 * Reads a source space's publishing setup for display, and saves its link to a public space
 * together with its options.
 */
package com.brineren.confluence.publishing.space.configuration.services;

import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.publishing.space.configuration.model.PublishSpaceData;

public interface PublishingSpaceService<T> {

    PublishSpaceData getPublishSpaceConfiguration(Space sourceSpace);

    void updatePublishSpaceConfiguration(Space sourceSpace, String publicSpaceKey, PublishSpaceData publishSpaceData) throws Exception;
}
