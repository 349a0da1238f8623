package com.brineren.confluence.cloud.migration.entity.domain.metadata;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One metadata value of a page (a "metadata." content property), with the kind of value it holds
 * when it is a workflow parameter of user or group type.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Metadata {

    public enum ContentType {
        WORKFLOW_PARAMETER_USER,
        WORKFLOW_PARAMETER_GROUP
    }

    private Long contentId;
    private String name;
    private String value;
    private ContentType type;
}
