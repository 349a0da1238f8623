/*
 * Jackson mixin whose getTargetId is ignored by both Jackson 2 and the older codehaus Jackson, so
 * whatever class it is registered for is written without its target id.
 */
package com.brineren.confluence.cloud.migration.usecases.infrastructure;

import com.fasterxml.jackson.annotation.JsonIgnore;

public abstract class MigrationTargetMixin {

    @JsonIgnore
    @org.codehaus.jackson.annotate.JsonIgnore
    abstract String getTargetId();
}
