/*
 * Holds a space's publishing setup for JSON exchange: settings, target spaces, public space, last
 * sync time, content properties to copy, two app flags and a sync label. Lombok generates
 * accessors, equals, hashCode and toString.
 */
package com.brineren.confluence.publishing.space.configuration.model;

import com.brineren.confluence.publishing.api.model.PublishingSpaceConfiguration;

import java.util.Date;
import java.util.List;

import lombok.Data;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

@Data
public class PublishSpaceData {
    /**
     * Exposed in JSON as settings rather than under the field name.
     */
    @JsonProperty("settings")
    private PublishingSpaceConfiguration  publishingSpaceConfiguration;
    @JsonProperty
    private List<SpaceInfo> targetSpaces;
    @JsonProperty
    private String publicSpace;
    @JsonProperty
    private Date lastSync;
    @JsonProperty
    private List<String> contentPropertiesToCopy;
    @JsonProperty
    private boolean scaffoldingApp;
    @JsonProperty
    private boolean comalaDocumentManagementApp;
    @JsonProperty
    private String syncLabel;

    /**
     * A key and name pair for one target space, separate from the rest model's SpaceInfo; Jackson
     * uses the empty constructor.
     */
    @Data
    public static class SpaceInfo {
        @JsonProperty
        private String spaceKey;
        @JsonProperty
        private String spaceName;

        public SpaceInfo() {

        }

        public SpaceInfo(final String spaceKey, final String spaceName) {
            this.spaceKey = spaceKey;
            this.spaceName = spaceName;
        }
    }

    public PublishSpaceData() {
    }

    /**
     * Jackson builds instances through this constructor from settings and publicSpace, then fills
     * the other properties by field or setter.
     */
    @JsonCreator
    public PublishSpaceData(@JsonProperty("settings") final PublishingSpaceConfiguration publishingSpaceConfiguration, @JsonProperty("publicSpace") final String publicSpace) {
        this.publishingSpaceConfiguration = publishingSpaceConfiguration;
        this.publicSpace = publicSpace;
    }
}
