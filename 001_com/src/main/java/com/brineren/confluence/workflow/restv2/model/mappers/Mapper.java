/*
 * Defines a two-way conversion between a model type E and its REST form R, plus shared helpers
 * that implementing mappers call while building objects. The condition helpers pass each element
 * to the shared condition mapper in Mappers. The due-date helper turns a rejected duration into
 * MapperException, so fromRest reports it the same way as other conversion errors.
 */
package com.brineren.confluence.workflow.restv2.model.mappers;

import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.states.model.DueDateWorkflowElement;
import com.brineren.confluence.workflow.model.Condition;
import com.brineren.confluence.workflow.restv2.model.RestCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public interface Mapper<E, R> {

    R toRest( E object );

    E fromRest( R object );

    default List<RestCondition> parseConditionsToRest(List<Condition> conditions) {
        List<RestCondition> restConditions = new ArrayList<>();
        // Null or empty input yields an empty mutable list, never null; elements the condition
        // mapper maps to null are dropped.
        if( conditions != null && !conditions.isEmpty() ) {
            restConditions.addAll( conditions.stream().map( Mappers.conditionMapper::toRest )
                .filter( Objects::nonNull )
                .collect( Collectors.toList() ) );
        }

        return restConditions;
    }

    default List<Condition> parseConditionsFromRest(List<RestCondition> restConditions) {
        List<Condition> conditions = new ArrayList<>();
        if( restConditions != null && !restConditions.isEmpty() ) {
            conditions.addAll( restConditions.stream()
                .map( Mappers.conditionMapper::fromRest )
                .filter( Objects::nonNull )
                .collect( Collectors.toList() ) );
        }

        return conditions;
    }

    default void parseDueDateFromRest(String restDueDate, E entity ) {
        // For entities that are not a DueDateWorkflowElement, the due date is ignored and nothing
        // is thrown.
        if(entity instanceof  DueDateWorkflowElement ) {
            try {
                ((DueDateWorkflowElement) entity).setDueDate( restDueDate );
            } catch ( MacroException iaEx ) {
                throw new MapperException( "Invalid Period " + restDueDate + ". It must follow ISO8601 Duration Format" );
            }
        }
    }

}
