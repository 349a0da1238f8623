/*
 * Jackson mix-in that leaves getServerId out of the target class's JSON output.
 */
package com.brineren.confluence.cloud.migration.usecases.infrastructure.jackonMixins;

import org.codehaus.jackson.annotate.JsonIgnore;

public abstract class MigrationActorMixin
{
    @JsonIgnore
    abstract String getServerId();
}
