/*
 * Moves a task from one state to another, or within one state, to a given index. Its own
 * validation checks both state names, the task name and that the task is in the source state,
 * since the base class checks nothing for this command.
 */
package com.brineren.confluence.adhoc.command;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.core.service.ServiceCommandValidator;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.tasks.model.Task;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.opensymphony.util.TextUtils;

@ReadOnlyAccessBlocked
public class MoveTaskCommand extends AbstractAdhocWorkflowCommand {

    /**
     * Source and target names are unescaped in the same way as stateName and taskName.
     */
    private String fromState;

    private String toState;

    private int position;

    public void doWithWorkflow(Workflow workflow) throws WorkflowException {
        State from = workflow.getStatesContainer().getState(fromState);
        State to = workflow.getStatesContainer().getState(toState);
        Task task = from.getTask(taskName);
        // The task is taken out of the source before it is inserted; when source and target are
        // the same state, the index then counts within the list without the task.
        from.getTasks().remove(task);
        // An index at or past the end appends; for example with two tasks in the target, position
        // 5 adds the task as the third.
        if (position >= to.getTasks().size()) {
            to.addTask(task);
        }
        else {
            to.getTasks().add(position, task);
        }
    }

    public void validateWorkflow(ServiceCommandValidator validator, Workflow workflow) {
        // Each check runs only when the previous one passed, so at most one error is added.
        if (!TextUtils.stringSet(fromState) || !TextUtils.stringSet(toState)) {
            validator.addValidationError("need to set from and to state");
        }
        else {
            if (!TextUtils.stringSet(taskName)) {
                validator.addValidationError("task name not set");
            }
            else {
                if (workflow.getStatesContainer().getState(fromState) == null) {
                    validator.addValidationError("invalid state name " + fromState);
                }
                else if (workflow.getStatesContainer().getState(toState) == null) {
                    validator.addValidationError("invalid state name " + toState);
                }
                else {
                    if (workflow.getStatesContainer().getState(fromState).getTask(taskName) == null) {
                        validator.addValidationError("invalid task name " + taskName);
                    }
                }
            }
        }
    }

    /**
     * Both false: this command names its states through fromState and toState, not stateName.
     */
    public boolean requiresExistingState() {
        return false;
    }

    public boolean requiresExistingTask() {
        return false;
    }

    public void setFromState(String fromState) {
        this.fromState = unscapeQuotes(fromState);
    }

    public void setToState(String toState) {
        this.toState = unscapeQuotes(toState);
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
