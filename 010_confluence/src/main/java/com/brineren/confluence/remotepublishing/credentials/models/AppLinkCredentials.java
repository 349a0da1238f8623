/*
 * Credentials for publishing through an application link, identified by an entity link name and
 * key on top of the base space fields. The link name is added to validation and to overrides, and
 * cloud versus server is decided by whether a remote space id is present.
 */
package com.brineren.confluence.remotepublishing.credentials.models;

import java.util.Map;
import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
@NoArgsConstructor
public class AppLinkCredentials extends Credentials {

    private String entityLinkName;
    private String entityLinkKey;

    public void validate() throws NoSuchFieldException {
        super.validate();
        this.validate(this.entityLinkName, "entityLinkName");
    }

    public void override(Map<String, Object> parameters) {
        super.override(parameters);
        Object value = parameters.get("entityLinkName");
        if (value != null) {
            this.entityLinkName = (String) value;
        }
    }

    @Override
    public String getConfluenceEnvironment() {
        // Because cloud here means the id is set, needsRemoteSpaceId in the base class is always
        // false for this type.
        return Objects.nonNull(this.getRemoteSpaceId()) ? "cloud" : "server";
    }
}
