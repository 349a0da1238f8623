/*
 * Jackson mix-in that serializes the mixed-in type as the string from getValue.
 */
package com.brineren.confluence.cloud.migration.usecases.infrastructure.jackonMixins;

import org.codehaus.jackson.annotate.JsonValue;

public abstract class ActionTypeMixing
{
    @JsonValue
    public abstract String getValue();
}
