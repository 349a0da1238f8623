/*
 * A MapStruct interface that turns a document-activity actor into a migration actor. Its single
 * mapping copies the source id into serverId.
 */
package com.brineren.confluence.cloud.migration.usecases.mappers;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Actor;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.factory.Mappers;

/** Mapper logic for actors */
@Mapper
public interface ActorMapper {

    /**
     * Shared instance returned by the MapStruct factory, which loads the ActorMapperImpl class in
     * this package.
     */
    ActorMapper INSTANCE = Mappers.getMapper(ActorMapper.class);

    @Mapping(source = "id", target = "serverId")
    Actor pageActivityActorToMigrationActivityActor(com.brineren.confluence.documentActivity.domain.entities.Actor pageActivityActor);
}
