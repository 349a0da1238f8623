package com.brineren.confluence.cloud.migration.usecases.mappers;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Activity;
import com.brineren.confluence.cloud.migration.entity.domain.activity.Actor;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;

import java.util.List;

import org.mapstruct.factory.Mappers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Mapper logic for activities */
public abstract class ActivityMapper {
    /**
     * Logger is declared for the subclasses' common use; the methods shown here do not log.
     */
    private static final Logger log = LoggerFactory.getLogger(ActivityMapper.class);

    /**
     * MapStruct resolves the generated implementation of ActorMapper when this mapper is
     * constructed.
     */
    private final ActorMapper actorMapper = Mappers.getMapper(ActorMapper.class);

    /**
     * Do not apply directly, this is an abstract class that has to be further extended
     *
     * @param sourceActivity source activity
     * @return target activity
     */
    protected abstract Activity map(com.brineren.confluence.documentActivity.domain.entities.Activity sourceActivity);

    /**
     * A mapper on whether this activity should be applied or not.
     *
     * @param sourceActivity source activity
     * @return true if it should be applied, false otherwise.
     */
    protected abstract boolean shouldApply(com.brineren.confluence.documentActivity.domain.entities.Activity sourceActivity);

    /**
     * Common populate method, to be used in the children classes
     *
     * @param targetActivity virtually created (in the child mapper) empty target activity that has to be populated with common fields
     * @param sourceActivity source activity used for population
     */
    protected void populateCommonFields(Activity targetActivity, com.brineren.confluence.documentActivity.domain.entities.Activity sourceActivity) {
        // Name and comment are copied only when both the action and its details exist; otherwise
        // they keep whatever the subclass already set.
        if (sourceActivity.getAction() != null && sourceActivity.getAction().getActionDetails() != null) {
            targetActivity.setName(sourceActivity.getAction().getActionDetails().getDetail(ActionDetailType.STATE_NAME).getValue());
            targetActivity.setComment(sourceActivity.getAction().getActionDetails().getDetail(ActionDetailType.STATE_COMMENT).getValue());
        }

        // Content version stays unset when the activity has no target.
        if (sourceActivity.getTarget() != null) {
            targetActivity.setContentVersion(sourceActivity.getTarget().getTargetVersion());
        }

        // Timestamp is always copied; StateMapper sorts the mapped activities by it.
        targetActivity.setTimestamp(sourceActivity.getMoment());
    }

    /**
     * Common mapper for actor in activity
     *
     * @param list source actors of the activity; the first one is mapped
     * @return target actor
     */
    protected Actor actorListToPerformer(List<com.brineren.confluence.documentActivity.domain.entities.Actor> list) {
        // A null list and an empty list both yield null; when several actors are present, only the
        // first is used.
        if (list == null) {
            return null;
        }

        Actor actor = null;
        if (!list.isEmpty()) {
            actor = actorMapper.pageActivityActorToMigrationActivityActor(list.get(0));
        }

        return actor;
    }
}
