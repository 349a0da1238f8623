/*
 * Abstract base that holds one immutable version number for the content property models, exposed
 * to Jackson through the annotated getter; subclasses set the number, and toString returns it as
 * plain text.
 */
package com.brineren.confluence.dataextractor.model.version;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Version info attached to the content property models
 */
@JsonAutoDetect
public abstract class ContentPropertyModelVersion {
    private final Integer version;

    @JsonProperty
    public Integer getVersion() {
        return version;
    }

    protected ContentPropertyModelVersion(Integer version) {
        this.version = version;
    }

    @Override
    public String toString(){
        return ""+version;
    }
}
