/*
 * Jackson mixin that hides getServerId from output under both Jackson 2 and codehaus Jackson.
 */
package com.brineren.confluence.cloud.migration.usecases.infrastructure.jackonMixins;

import com.fasterxml.jackson.annotation.JsonIgnore;

public abstract class MigrationActorMixin {

    @JsonIgnore
    @org.codehaus.jackson.annotate.JsonIgnore
    abstract String getServerId();
}
