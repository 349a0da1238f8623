/*
 * Version tag for the workflow parameter content property model, fixed at 1. The constructor is
 * private, so callers get an instance only through getCurrentVersion, which builds a new one on
 * each call.
 */
package com.brineren.confluence.workflow.parameter.extractor.model;

import com.brineren.confluence.dataextractor.model.version.ContentPropertyModelVersion;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class WorkflowParameterContentPropertyModelVersion extends ContentPropertyModelVersion {
    public static final int WORKFLOW_PARAMETER_CONTENT_PROPERTY_MODEL_VERSION = 1;

    private WorkflowParameterContentPropertyModelVersion(Integer version) {
        super(version);
    }

    public static WorkflowParameterContentPropertyModelVersion getCurrentVersion() {
        return new WorkflowParameterContentPropertyModelVersion(WORKFLOW_PARAMETER_CONTENT_PROPERTY_MODEL_VERSION);
    }
}
