/*
 * Converts workflow triggers to and from REST, passing the event to the shared event mapper and
 * the conditions to the condition mapper. fromRest derives the trigger's name from the parsed
 * event and validates the finished trigger, so a REST trigger that fails validation never yields a
 * Trigger.
 */
package com.brineren.confluence.workflow.restv2.model.mappers;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.model.Condition;
import com.brineren.confluence.workflow.model.Trigger;
import com.brineren.confluence.workflow.restv2.model.RestTrigger;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;

public class TriggerMapper implements Mapper<Trigger, RestTrigger> {

    @Override
    public RestTrigger toRest(Trigger trigger) {
        RestTrigger restTrigger = new RestTrigger();
        // Queue travels as true or null; fromRest reads null back as false.
        restTrigger.queue = trigger.isQueue()?true:null;
        restTrigger.newEvent = trigger.getNewEvent();
        restTrigger.event = Mappers.eventMapper.toRest( trigger.getEvent() );
        restTrigger.description = trigger.getDescription();
        // Conditions are sent only when present; otherwise the field stays unset.
        if( trigger.getConditions() != null && trigger.getConditions().size() > 0) {
            restTrigger.conditions = trigger.getConditions().stream().map(Mappers.conditionMapper::toRest)
                    .filter(Objects::nonNull).collect(Collectors.toList());
        }
        restTrigger.actions = trigger.getFormatedAction();

        return restTrigger;
    }

    @Override
    public Trigger fromRest(RestTrigger restTrigger) {
        final ConfluenceEvent event = Mappers.eventMapper.fromRest( restTrigger.event );
        // The name is not carried in REST; it comes from the event through toMacroName.
        final String name = Mappers.eventMapper.toMacroName( event );

        List<Condition> conditions = null;
        if(restTrigger.conditions != null) {
            conditions = restTrigger.conditions.stream().map(Mappers.conditionMapper::fromRest)
                    .collect(Collectors.toList());
        }

        final Trigger trigger =
                new Trigger(event, true, name, conditions, restTrigger.actions
                        , BooleanUtils.isTrue(restTrigger.queue), restTrigger.newEvent, restTrigger.description);

        // Validation failures are rethrown as MapperException with the original WorkflowException
        // as the cause, so they surface like the mapper's other conversion errors.
        try {
            trigger.validate();
        } catch ( WorkflowException e ) {
            throw new MapperException( "Error validating trigger at fromRest(restTrigger)", e );
        }

        return trigger;
    }
}
