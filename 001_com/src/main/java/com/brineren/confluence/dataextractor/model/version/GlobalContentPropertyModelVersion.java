/*
 * Version type for the global content property models; the private constructor makes
 * generateCurrentVersion the only way to build one, and it copies CONTENT_PROPERTY_MODEL_VERSION
 * as that field stands at call time.
 */
package com.brineren.confluence.dataextractor.model.version;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class GlobalContentPropertyModelVersion extends ContentPropertyModelVersion {
    /** Current version of the Content Properties Models */
    public static int CONTENT_PROPERTY_MODEL_VERSION = 5;

    private GlobalContentPropertyModelVersion(Integer version) {
        super(version);
    }

    @SuppressWarnings("unused")
    public static GlobalContentPropertyModelVersion generateCurrentVersion(){
        return new GlobalContentPropertyModelVersion(CONTENT_PROPERTY_MODEL_VERSION);
    }
}
