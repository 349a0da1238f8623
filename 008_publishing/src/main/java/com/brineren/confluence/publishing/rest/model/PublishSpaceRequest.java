/*
 * Wraps the publish space settings in one JSON property, publishSpaceData, with Lombok generating
 * accessors, equality and toString.
 */
package com.brineren.confluence.publishing.rest.model;

import com.brineren.confluence.publishing.space.configuration.model.PublishSpaceData;

import lombok.Data;

import org.codehaus.jackson.annotate.JsonProperty;

@Data
public class PublishSpaceRequest {
    @JsonProperty
    private PublishSpaceData publishSpaceData;
}
