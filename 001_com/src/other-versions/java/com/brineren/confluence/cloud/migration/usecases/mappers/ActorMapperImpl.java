/*
 * Implements ActorMapper. A null actor gives null, and otherwise a new Actor is built with the id
 * copied to serverId and the display name copied over.
 */
package com.brineren.confluence.cloud.migration.usecases.mappers;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Actor;

public class ActorMapperImpl implements ActorMapper {

    @Override
    public Actor pageActivityActorToMigrationActivityActor(com.brineren.confluence.documentActivity.domain.entities.Actor pageActivityActor) {
        if (pageActivityActor == null) {
            return null;
        }

        Actor actor = new Actor();
        actor.setServerId(pageActivityActor.getId());
        actor.setDisplayName(pageActivityActor.getDisplayName());
        return actor;
    }
}
