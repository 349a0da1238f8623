package com.brineren.confluence.cloud.migration.usecases.infrastructure.jackonMixins;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Target;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Jackson mixin that drops the Target from getServerTarget when the mixed-in activity type is
 * serialized.
 */
public abstract class MigrationActivityMixin {

    /**
     * Both annotations are needed so the property stays hidden whether a Jackson 2 or codehaus
     * Jackson mapper applies this mixin.
     */
    @JsonIgnore
    @org.codehaus.jackson.annotate.JsonIgnore
    abstract Target getServerTarget();

}
