/*
 * Version type for the workflows content property models; the private constructor makes
 * generateCurrentVersion the only way to build one, and it copies CONTENT_PROPERTY_MODEL_VERSION
 * as that field stands at call time.
 */
package com.brineren.confluence.dataextractor.model.version;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class WorkflowsContentPropertyModelVersion extends ContentPropertyModelVersion{
    /** Current version of the Content Properties Models */
    public static int CONTENT_PROPERTY_MODEL_VERSION = 2;

    private WorkflowsContentPropertyModelVersion(Integer version) {
        super(version);
    }

    @SuppressWarnings("unused")
    public static WorkflowsContentPropertyModelVersion generateCurrentVersion(){
        return new WorkflowsContentPropertyModelVersion(CONTENT_PROPERTY_MODEL_VERSION);
    }
}
