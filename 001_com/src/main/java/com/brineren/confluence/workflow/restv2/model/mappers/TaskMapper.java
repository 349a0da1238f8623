/*
 * Converts workflow tasks to and from REST by copying name, assignee, note and due date and
 * translating the task type by its name.
 */
package com.brineren.confluence.workflow.restv2.model.mappers;

import com.brineren.confluence.tasks.model.Task;
import com.brineren.confluence.tasks.model.TaskType;
import com.brineren.confluence.workflow.restv2.model.RestTask;

public class TaskMapper implements Mapper<Task, RestTask> {

    @Override
    public RestTask toRest( Task task ) {
        RestTask restTask = new RestTask();

        restTask.name = task.getName();
        restTask.assignee = task.getAssignee();
        restTask.note = task.getNote();
        restTask.dueDate = task.getDueDate();
        if(task.getType() != null ) {
            restTask.type = RestTask.Type.parse(task.getType().getName());
        } else {
            restTask.type = RestTask.Type.DEFAULT  ;
        }


        return restTask;
    }

    @Override
    @SuppressWarnings( "ConstantConditions" )
    public Task fromRest( RestTask restTask ) {
        // A missing REST type falls back to the default task type's name, so TaskType.parse always
        // receives a name; the due date then goes through parseDueDateFromRest.
        Task task = new Task(restTask.name, TaskType.parse(restTask.type != null ? restTask.type.getName() : TaskType.DEFAULT.getName())
                , restTask.assignee, restTask.note);
        parseDueDateFromRest( restTask.dueDate, task );

        return task;
    }
}
