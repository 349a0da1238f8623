/*
 * Stamps task content properties with a model version; callers obtain the current version only
 * through the static factory, since the constructor is private.
 */
package com.brineren.confluence.tasks.extractor.model;

import com.brineren.confluence.dataextractor.model.version.ContentPropertyModelVersion;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class TaskContentPropertyModelVersion extends ContentPropertyModelVersion {

    public static int CONTENT_PROPERTY_MODEL_VERSION = 1;

    private TaskContentPropertyModelVersion(Integer version) {
        super(version);
    }

    /**
     * Reads the static field at call time, so each call reflects its current value, initially 1.
     */
    public static TaskContentPropertyModelVersion generateCurrentVersion() {
        return new TaskContentPropertyModelVersion(CONTENT_PROPERTY_MODEL_VERSION);
    }
}
