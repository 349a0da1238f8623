/*
 * Jackson mix-in that leaves getTargetId out of serialized JSON.
 */
package com.brineren.confluence.cloud.migration.usecases.infrastructure;

import org.codehaus.jackson.annotate.JsonIgnore;

public abstract class MigrationTargetMixin
{
    @JsonIgnore
    abstract String getTargetId();
}
