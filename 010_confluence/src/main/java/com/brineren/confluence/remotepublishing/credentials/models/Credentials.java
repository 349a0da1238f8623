/*
 * Abstract base for remote-publishing credentials, holding the target space key and an optional
 * numeric space id. Subclasses extend validate and override by calling these first. They also
 * supply getConfluenceEnvironment, which the cloud checks here depend on.
 */
package com.brineren.confluence.remotepublishing.credentials.models;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;
import org.apache.commons.lang3.StringUtils;

@Data
@SuperBuilder
@NoArgsConstructor
public abstract class Credentials {
    private String remoteSpaceKey;
    private Long remoteSpaceId;


    protected Credentials(Map<String, Object> map) {
        this.remoteSpaceKey = (String)map.get("space");
        // Direct cast: a map value that is not a Long, such as an Integer, throws
        // ClassCastException.
        this.remoteSpaceId = (Long)map.get("remoteSpaceId");
    }

    public void validate() throws NoSuchFieldException {
        this.validate(this.remoteSpaceKey, "space");
    }

    /**
     * Only non-null entries replace current values, so keys absent from the map keep what was set
     * before.
     */
    public void override(Map<String, Object> parameters) {
        Object value = parameters.get("space");
        if (value != null) {
            this.remoteSpaceKey = (String)value;
        }
        value = parameters.get("remoteSpaceId");
        if (value != null) {
            this.remoteSpaceId = (Long)value;
        }
    }

    protected void validate(String value, String name) throws NoSuchFieldException {
        // Null, empty and whitespace-only values all fail, with a message such as "space not set".
        if (!StringUtils.isNotBlank(value)) {
            throw new NoSuchFieldException(name + " not set");
        }
    }

    public boolean needsRemoteSpaceId() {
        // True only when the subclass reports cloud and no space id is known yet.
        return this.isCloudConfluenceEnvironment() && null == this.remoteSpaceId;
    }

    public boolean isCloudConfluenceEnvironment() {
        return "cloud".equalsIgnoreCase(this.getConfluenceEnvironment());
    }

    public abstract String getConfluenceEnvironment();
}
