/*
 * Jackson mixin for State that writes each element of its activities set with
 * StateActivitySerializer; contentUsing targets the elements, not the set itself.
 */
package com.brineren.confluence.cloud.migration.usecases.infrastructure.jacksonMixins;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Activity;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.serializer.StateActivitySerializer;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Set;

public abstract class MigrationStateMixin {
    @JsonSerialize(contentUsing = StateActivitySerializer.class)
    private Set<Activity> activities;
}
