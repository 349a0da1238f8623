/*
 * Jackson mix-in that serializes the mixed-in type as its getValue string.
 */
package com.brineren.confluence.cloud.migration.usecases.infrastructure.jackonMixins;

import org.codehaus.jackson.annotate.JsonValue;

public abstract class ActionDetailMixing
{
    @JsonValue
    public abstract String getValue();
}
