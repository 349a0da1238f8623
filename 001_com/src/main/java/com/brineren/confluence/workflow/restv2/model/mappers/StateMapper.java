/*
 * Converts workflow states to and from REST, including their transitions, approvals, tasks and
 * read-acknowledgement settings, which go to the shared mappers in Mappers. Boolean flags travel
 * as true or null, so false values are left out of the REST object and a missing flag reads back
 * as false. Transitions take the most work. The state keeps separate target names for approved,
 * rejected, updated, expired and completed, plus a submit state and a list of state selections.
 * REST holds all of these as one list of transition objects, which toRestTransitions builds and
 * fromRest takes apart again.
 */
package com.brineren.confluence.workflow.restv2.model.mappers;

import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.StateSelection;
import com.brineren.confluence.states.model.StateSubmission;
import com.brineren.confluence.workflow.model.Condition;
import com.brineren.confluence.workflow.restv2.model.RestCondition;
import com.brineren.confluence.workflow.restv2.model.RestSelect;
import com.brineren.confluence.workflow.restv2.model.RestState;
import com.brineren.confluence.workflow.restv2.model.RestTransition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class StateMapper implements Mapper<State, RestState>{

    @Override
    public RestState toRest(State state) {

        RestState restState = new RestState( );
        restState.name = state.getName();
        restState.description = state.getDescription();
        restState.transitions = toRestTransitions( state );
        // Each flag uses true or null, never false; fromRest reads null back as false through
        // BooleanUtils.isTrue.
        restState.finalState = state.isFinalState()?true:null;
        restState.assignable = state.isAssignable()?true:null;
        restState.taskable = state.isTaskable()?true:null;
        restState.dueDate = state.getDueDate();
        restState.changeDueDate = state.isChangeDueDate()?true:null;
        restState.hideFromPath = state.isHideFromPath()?true:null;
        restState.hideSelection = state.isHideSelectionProperty()?true:null;
        restState.versionsCompleted = state.isVersionsCompleted()?true:null;
        restState.colour = state.getColour();
        // A comma-separated string becomes a list, so "a,b" gives [a, b]; StringUtils.split drops
        // empty tokens, so "a,,b" also gives [a, b]. A null or empty string gives null.
        restState.requiredParams = StringUtils.isNotEmpty(state.getRequiredParams())?Arrays.asList(StringUtils.split(state.getRequiredParams(), ",")):null;

        // Null or empty approvals and tasks leave the REST fields unset rather than sending empty
        // lists.
        if( state.getApprovals() != null && !state.getApprovals().isEmpty() ) {
            restState.approvals = state.getApprovals().stream()
                    .map( Mappers.approvalMapper::toRest )
                    .collect( Collectors.toList() );
        }

        if( state.getTasks() != null && !state.getTasks().isEmpty() ) {
            restState.tasks = state.getTasks().stream()
                    .map( Mappers.taskMapper::toRest )
                    .collect( Collectors.toList() );
        }

        if(state.getReadAck() != null ) {
            restState.readAck = Mappers.readAckMapper.toRest( state.getReadAck() );
        }

        return restState;
    }


    @Override
    public State fromRest(RestState restState) {


        // The final flag goes into the constructor; every other Boolean is read null-safely, with
        // a missing value treated as false.
        State state = new State( restState.name, BooleanUtils.isTrue( restState.finalState) );
        state.setDescription(restState.description);
        state.setAssignable(BooleanUtils.isTrue( restState.assignable) );
        state.setTaskable(BooleanUtils.isTrue(restState.taskable ) );
        state.setChangeDueDate(BooleanUtils.isTrue(restState.changeDueDate) );
        // Throws MapperException when setDueDate rejects the value with MacroException, which
        // aborts the whole state conversion.
        parseDueDateFromRest( restState.dueDate, state );
        state.setHideFromPath( BooleanUtils.isTrue( restState.hideFromPath) );
        state.setHideSelection( BooleanUtils.isTrue( restState.hideSelection) );
        state.setVersionsCompleted( BooleanUtils.isTrue( restState.versionsCompleted) );
        state.setColour( restState.colour);
        // The list is joined back with commas, the reverse of the split in toRest; a null list
        // gives null.
        state.setRequiredParams(StringUtils.join(restState.requiredParams, ","));

        // Without transitions, none of the target names or selections are set, and the State keeps
        // whatever its constructor gave it.
        if( restState.transitions != null ) {
            // For each kind of target, the first transition with a non-blank value wins and later
            // ones are ignored; get() cannot fail because anyMatch has just found a match. One
            // transition object may carry several kinds at once, since each field is read
            // independently.
            if (restState.transitions.stream().anyMatch( restTransition -> StringUtils.isNotBlank( restTransition.approved ) ))
                state.setApprovedStateName( restState.transitions.stream()
                        .filter( restTransition -> StringUtils.isNotBlank( restTransition.approved ) )
                        .findFirst()
                        .get().approved );

            if (restState.transitions.stream().anyMatch( restTransition -> StringUtils.isNotBlank( restTransition.rejected ) ))
                state.setRejectedStateName( restState.transitions.stream()
                        .filter( restTransition -> StringUtils.isNotBlank( restTransition.rejected ) )
                        .findFirst()
                        .get().rejected );

            if (restState.transitions.stream().anyMatch( restTransition -> StringUtils.isNotBlank( restTransition.updated ) ))
                state.setUpdatedStateName( restState.transitions.stream()
                        .filter( restTransition -> StringUtils.isNotBlank( restTransition.updated ) )
                        .findFirst()
                        .get().updated );

            if (restState.transitions.stream().anyMatch( restTransition -> StringUtils.isNotBlank( restTransition.expired ) ))
                state.setExpiredStateName( restState.transitions.stream()
                        .filter( restTransition -> StringUtils.isNotBlank( restTransition.expired ) )
                        .findFirst()
                        .get().expired );

            if (restState.transitions.stream().anyMatch( restTransition -> StringUtils.isNotBlank( restTransition.completed ) ))
                state.setCompletedStateName( restState.transitions.stream()
                        .filter( restTransition -> StringUtils.isNotBlank( restTransition.completed ) )
                        .findFirst()
                        .get().completed );

            List<StateSelection> stateSelections = new ArrayList<>();
            // Each transition with a select becomes one StateSelection, in list order. Its
            // stateNames must be present, and a missing selectConditions list gives a selection
            // with null conditions.
            List<RestTransition> select = restState.transitions.stream().filter( restTransition -> null != restTransition.select).collect( Collectors.toList() );
            for (RestTransition transition : select) {
                String[] allowedStateNames = transition.select.stateNames.toArray( new String[0] );
                List<Condition> conditions = null;
                if( transition.select.selectConditions != null )
                    conditions = transition.select.selectConditions.stream().map( Mappers.conditionMapper::fromRest )
                            .filter( Objects::nonNull ).collect( Collectors.toList() );

                stateSelections.add( new StateSelection( conditions, allowedStateNames ) );
            }

            // Only the first non-blank submit counts, and it is appended after all selections as a
            // StateSubmission.
            restState.transitions.stream().filter( restTransition -> StringUtils.isNotBlank( restTransition.submit ) )
                    .findFirst().ifPresent( restTransition -> stateSelections.add( new StateSubmission( restTransition.submit ) ) );

            state.setStateSelections( stateSelections );
        }

        // When a list is absent, setApprovals and setTasks are not called.
        if( restState.approvals != null ) {
            state.setApprovals( restState.approvals.stream()
                    .map( Mappers.approvalMapper::fromRest )
                    .collect( Collectors.toList() ) );
        }

        if( restState.tasks != null ) {
            state.setTasks( restState.tasks.stream()
                    .map( Mappers.taskMapper::fromRest )
                    .collect( Collectors.toList() ) );
        }

        if(restState.readAck != null ) {
            state.setReadAck( Mappers.readAckMapper.fromRest( restState.readAck ) );
        }

        return state;
    }

    /**
     * Builds one single-purpose RestTransition for each target that is set, in the fixed order
     * approved, rejected, updated, expired, submit, completed, then one per explicit state
     * selection. For example, a state whose approved name is "Done" and rejected name is "Draft",
     * with nothing else set, yields [{approved: Done}, {rejected: Draft}]. Returns null rather
     * than an empty list when nothing is set, matching the null-for-absent style of toRest.
     */
    public List<RestTransition> toRestTransitions( State state ) {
        List<RestTransition> restTransitionList = new ArrayList<>(  );
        if( state.getApprovedStateName() != null ) {
            RestTransition transition = new RestTransition(  );
            transition.approved = state.getApprovedStateName();
            restTransitionList.add( transition );
        }

        if( state.getRejectedStateName() != null ) {
            RestTransition transition = new RestTransition(  );
            transition.rejected = state.getRejectedStateName();
            restTransitionList.add( transition );
        }

        if( state.getUpdatedStateName() != null ) {
            RestTransition transition = new RestTransition(  );
            transition.updated = state.getUpdatedStateName();
            restTransitionList.add( transition );
        }

        if( state.getExpiredStateName() != null ) {
            RestTransition transition = new RestTransition(  );
            transition.expired = state.getExpiredStateName();
            restTransitionList.add( transition );
        }

        if( state.getSubmitState() != null ) {
            RestTransition transition = new RestTransition(  );
            // Submit is sent as the submit state's name, which is the form fromRest turns back
            // into a StateSubmission.
            transition.submit = state.getSubmitState().getName();
            restTransitionList.add( transition );
        }

        if( state.getCompletedStateName() != null ) {
            RestTransition transition = new RestTransition(  );
            transition.completed = state.getCompletedStateName();
            restTransitionList.add( transition );
        }


           if( state.getStateSelections() != null && !state.getStateSelections().isEmpty() ) {
            List<Condition> selectConditions = new ArrayList<>(  );
            for (StateSelection stateSelection : state.getStateSelections()) {
                // Non-explicit selections produce no select transition; fromRest builds selections
                // only from select and submit entries.
                if( !stateSelection.isExplicit() ) continue;
                selectConditions.addAll( stateSelection.getConditions() );
                // Conditions that the condition mapper maps to null are dropped from the select.
                List<RestCondition> restConditions = stateSelection.getConditions().stream()
                        .map( Mappers.conditionMapper::toRest )
                        .filter( Objects::nonNull )
                        .collect( Collectors.toList() );

                RestSelect restSelect = new RestSelect( Arrays.asList( stateSelection.getAllowedStatesNames() ),
                        restConditions
                        );
                RestTransition transition = new RestTransition(  );
                transition.select = restSelect;
                restTransitionList.add( transition );
            }
        }

        if( restTransitionList.isEmpty() ) return null;

        return restTransitionList;
    }
}
