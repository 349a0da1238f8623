/*
 * Updates one existing state of a workflow from designer form values: its name, taskable and final
 * flags, the states named as updated, completed and expired targets, and its due date.
 * validateWorkflow checks a rename, the final flag and the updated-state target before
 * doWithWorkflow applies the changes. requiresExistingState returns true, so the inherited
 * stateName names the state being edited.
 */
package com.brineren.confluence.adhoc.command;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.core.service.ServiceCommandValidator;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.opensymphony.util.TextUtils;

/**
 * Command for saving state
 */
@ReadOnlyAccessBlocked
public class SaveStateCommand extends AbstractAdhocWorkflowCommand {    
    private String updatedStateName;
    private boolean taskable;
    private boolean finalFlag;
    /**
     * A null or empty updated or completed name clears that link on the state.
     */
    private String updatedState, expiredState, completedState;
    /**
     * Zero or negative means no due date; dueDatePeriod is read only when this count is positive.
     */
    private int dueDateCount;
    private String dueDatePeriod;

    public void doWithWorkflow(Workflow workflow) throws WorkflowException {
    	State state = null;
    	// The state is renamed only when the name changed, and renameState returns the state under
    	// its new name; otherwise it is looked up by its current name.
    	if(!this.stateName.equals(this.updatedStateName)) {
    		state = workflow.getStatesContainer().renameState(this.stateName, this.updatedStateName);
    	} else {
    		state = workflow.getStatesContainer().getState(this.stateName);
    	}
        state.setTaskable(this.taskable);
        // The container keeps a single final state. Setting the flag makes this state that final
        // state, clearing it on the current final state resets the container's reference to null,
        // and an unchanged flag does nothing.
        if (finalFlag) {
        	if(!state.isFinalState()) {
        		state.setFinalState(this.finalFlag);
        		workflow.getStatesContainer().setFinalState(state);
        	}
        } else if(state.isFinalState()){
        	state.setFinalState(this.finalFlag);
            workflow.getStatesContainer().setFinalState(null);
        }
        if (TextUtils.stringSet(this.updatedState)) {
            state.setUpdatedStateName(this.updatedState);
        } else {
            state.setUpdatedStateName(null);
        }
        if (TextUtils.stringSet(this.completedState)) {
            state.setCompletedStateName(completedState);
        } else {
            state.setCompletedStateName(null);
        }
        // TimerUtils parses the count and the period into a period and stores its string form; a
        // MacroException from parsing is wrapped as WorkflowException.
        if (this.dueDateCount > 0) {
            try {
                state.setDueDate(TimerUtils.periodToString(TimerUtils.parsePeriod(this.dueDateCount, this.dueDatePeriod)));
            } catch (MacroException e) {
                throw new WorkflowException(e);
            }
            // When a due date is set but no expired state is given, the state's existing expired
            // state name is left as it was.
            if (TextUtils.stringSet(expiredState)) {
                state.setExpiredStateName(expiredState);
            }
        } else {
            state.setNoDueDate();
            state.setExpiredStateName(null);
        }
    }
    
    public void validateWorkflow(ServiceCommandValidator validator, Workflow workflow) {
		// A rename is checked only when the name differs. The new name must be valid and must not
		// already exist, and only the first failing rule is reported.
		if(!this.stateName.equals(this.updatedStateName)) {
			if(!State.isValidStateName(this.updatedStateName)) {
				validator.addValidationError("brineren.awp.designer.error.state.name.invalid", new Object[]{this.updatedStateName});
    		} else if(workflow.getStatesContainer().getState(this.updatedStateName) != null) {
    			validator.addValidationError("brineren.awp.designer.error.state.name.duplicate", new Object[]{this.updatedStateName});
    		}
    	} 
    	// Setting the final flag is rejected when a different state is already final, and the
    	// error names that state; re-saving the current final state passes.
    	if(this.finalFlag && (( workflow.getStatesContainer().getFinalState() != null
				&& !workflow.getStatesContainer().getFinalState().getName().equals(this.stateName)))) {
			validator.addValidationError("brineren.awp.designer.error.state.final.duplicate", new Object[]{
					workflow.getStatesContainer().getFinalState().getName()});
		}
    	// A non-empty updated-state target must already exist in the workflow.
    	if (TextUtils.stringSet(this.updatedState) && workflow.getStatesContainer().getState(this.updatedState) == null) {
    		validator.addValidationError("brineren.awp.designer.error.state.name.invalid", new Object[]{this.updatedState});
        }
    }

	public boolean requiresExistingState() {
		return true;
	}

	public boolean requiresExistingTask() {
		return false;
	}

	public void setUpdatedStateName(String updatedStateName) {
		this.updatedStateName = updatedStateName;
	}

	public void setTaskable(boolean taskable) {
		this.taskable = taskable;
	}

	public void setFinalFlag(boolean finalFlag) {
		this.finalFlag = finalFlag;
	}

	public void setUpdatedState(String updatedState) {
		this.updatedState = updatedState;
	}

	public void setDueDateCount(int dueDateCount) {
		this.dueDateCount = dueDateCount;
	}

	public void setDueDatePeriod(String dueDatePeriod) {
		this.dueDatePeriod = dueDatePeriod;
	}

	public void setExpiredState(String expiredState) {
		this.expiredState = expiredState;
	}

	public void setCompletedState(String completedState) {
		this.completedState = completedState;
	}

}
