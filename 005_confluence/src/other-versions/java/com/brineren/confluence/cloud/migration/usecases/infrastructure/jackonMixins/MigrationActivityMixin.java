/*
 * Jackson mix-in that leaves the Target returned by getServerTarget out of serialized JSON output.
 */
package com.brineren.confluence.cloud.migration.usecases.infrastructure.jackonMixins;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Target;

import org.codehaus.jackson.annotate.JsonIgnore;

public abstract class MigrationActivityMixin
{
    @JsonIgnore
    abstract Target getServerTarget();
}
