/*
 * One flat report row: a content item, its space, and one metadata name and value.
 */
package com.brineren.confluence.workflow.usage.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates accessors, constructors and a builder.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class MetadataWorkflowReportEntry {

    private String spaceKey;
    private String spaceName;
    private Long contentId;
    private String contentTitle;
    private String metadataName;
    private String metadataValue;

}
