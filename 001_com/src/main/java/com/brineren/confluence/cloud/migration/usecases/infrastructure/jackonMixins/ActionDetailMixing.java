/*
 * Jackson mixin that makes the mixed-in type serialize, under either Jackson version, as just the
 * string getValue returns.
 */
package com.brineren.confluence.cloud.migration.usecases.infrastructure.jackonMixins;

import com.fasterxml.jackson.annotation.JsonValue;

public abstract class ActionDetailMixing {

    @JsonValue
    @org.codehaus.jackson.annotate.JsonValue
    public abstract String getValue();
}
