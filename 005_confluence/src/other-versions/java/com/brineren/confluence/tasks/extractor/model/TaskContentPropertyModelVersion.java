/*
 * Version marker for task content property models. Each getCurrentVersion call builds a new
 * instance from the value TASK_CONTENT_PROPERTY_MODEL_VERSION holds at that moment. The private
 * constructor leaves that factory as the only way to create one.
 */
package com.brineren.confluence.tasks.extractor.model;

import com.brineren.confluence.dataextractor.model.version.ContentPropertyModelVersion;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class TaskContentPropertyModelVersion extends ContentPropertyModelVersion {

    public static int TASK_CONTENT_PROPERTY_MODEL_VERSION = 1;

    private TaskContentPropertyModelVersion(Integer version) {
        super(version);
    }

    public static TaskContentPropertyModelVersion getCurrentVersion() {
        return new TaskContentPropertyModelVersion(TaskContentPropertyModelVersion.TASK_CONTENT_PROPERTY_MODEL_VERSION);
    }

}
