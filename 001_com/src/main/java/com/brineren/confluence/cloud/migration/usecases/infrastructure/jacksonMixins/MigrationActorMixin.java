/*
 * Jackson mixin that hides getServerId from Actor's JSON, under both the fasterxml and older
 * codehaus annotations.
 */
package com.brineren.confluence.cloud.migration.usecases.infrastructure.jacksonMixins;

import com.fasterxml.jackson.annotation.JsonIgnore;

public abstract  class MigrationActorMixin {

    @JsonIgnore
    @org.codehaus.jackson.annotate.JsonIgnore
    abstract String getServerId();
}
