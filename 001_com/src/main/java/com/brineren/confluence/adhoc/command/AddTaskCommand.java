/*
 * Adds a task of a parsed type to an existing state, after checking that the task name is free in
 * that state and valid, and that the type name parses.
 */
package com.brineren.confluence.adhoc.command;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.core.service.ServiceCommandValidator;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.tasks.model.Task;
import com.brineren.confluence.tasks.model.TaskType;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;

@ReadOnlyAccessBlocked
public class AddTaskCommand extends AbstractAdhocWorkflowCommand {

    private String taskTypeName;

    /**
     * stateName is known to match a state here, because requiresExistingState made the base class
     * check it first.
     */
    public void doWithWorkflow(Workflow workflow) throws WorkflowException {
        State state = workflow.getStatesContainer().getState(stateName);
        TaskType type = TaskType.parse(taskTypeName);
        Task task = new Task(taskName, type, null, null);
        state.addTask(task);
    }

    public void validateWorkflow(ServiceCommandValidator validator, Workflow workflow) {
        // state cannot be null here: validateWorkflow runs only when the base check for the state
        // added no error.
        State state = workflow.getStatesContainer().getState(stateName);
        Task task = state.getTask(taskName);
        if (task != null) {
            validator.addValidationError("brineren.awp.designer.error.task.name.duplicate", taskName);
        }
        else {
            if (!Task.isValidTaskName(taskName))
                validator.addValidationError("brineren.awp.designer.error.task.name.invalid", taskName);
        }
        // The type is checked apart from the name checks, so a taken or invalid name and a bad
        // type can both add errors, though only the first is reported.
        TaskType type = TaskType.parse(taskTypeName);
        if (type == null) {
            validator.addValidationError("brineren.awp.designer.error.task.type.invalid", taskName);
        }

    }

    public boolean requiresExistingState() {
        return true;
    }

    public boolean requiresExistingTask() {
        return false;
    }

    public void setTaskTypeName(String taskTypeName) {
        this.taskTypeName = taskTypeName;
    }
}
