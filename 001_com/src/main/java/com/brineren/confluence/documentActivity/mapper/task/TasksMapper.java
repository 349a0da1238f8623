/*
 * Rebuilds the full activity history of one task from its stored record. buildTaskActivities
 * resolves the content version once, then asks eight per-kind mappers, all built in the
 * constructor with the same ActorUtils, for activities in a fixed order: creation, each assignment
 * or unassignment, each completion, deletion, the current due date and then past due dates. The
 * returned list keeps that order and is not sorted by timestamp.
 */
package com.brineren.confluence.documentActivity.mapper.task;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.mapper.ContentMapper;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.DeletionActivity;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.WorkflowUserException;

import java.util.ArrayList;
import java.util.List;

public class TasksMapper extends ContentMapper {

    private final TaskCreationMapper taskCreationMapper;
    private final TaskAssignmentMapper taskAssignmentMapper;
    private final TaskUnassignmentMapper taskUnassignmentMapper;
    private final TaskCompletionMapper taskCompletionMapper;
    private final TaskDeletionMapper taskDeletionMapper;
    private final TaskDueDateDeletionMapper taskDueDateDeletionMapper;
    private final TaskDueDateMapper taskDueDateMapper;
    private final TaskDueDateExpiryMapper taskDueDateExpiryMapper;

    /**
     * The pageManager goes to ContentMapper for content lookup, and every sub-mapper shares the
     * single actorUtils instance.
     */
    public TasksMapper(PageManager pageManager, ActorUtils actorUtils) {
        super(pageManager);

        taskCreationMapper = new TaskCreationMapper(actorUtils);
        taskAssignmentMapper = new TaskAssignmentMapper(actorUtils);
        taskUnassignmentMapper = new TaskUnassignmentMapper(actorUtils);
        taskCompletionMapper = new TaskCompletionMapper(actorUtils);
        taskDeletionMapper = new TaskDeletionMapper(actorUtils);
        taskDueDateDeletionMapper = new TaskDueDateDeletionMapper(actorUtils);
        taskDueDateMapper = new TaskDueDateMapper(actorUtils);
        taskDueDateExpiryMapper = new TaskDueDateExpiryMapper(actorUtils);
    }

    public List<Activity> buildTaskActivities(PageState state, PageTask task) throws Exception {
        List<Activity> activities = new ArrayList<>();

        // The content is resolved once from the state's page and version and reused for every
        // activity, so all of them target the same version.
        AbstractPage abstractPage = buildContent(state.getPage(), state.getVersion());

        // Creation is always the first entry, even when the task has no other history.
        activities.add(taskCreationMapper.buildActivity(abstractPage, state, task));

        //Assignment information is contained within the task
        List<Assignment> assignments = task.getAssignments();
        if(assignments != null && !assignments.isEmpty()) {
            for(Assignment assignment : assignments) {
                // A null assignee marks an unassignment. For example, [assign to X, assignee null]
                // yields an assignment activity followed by an unassignment activity.
                if(assignment.getAssignee() != null) {
                    activities.add(taskAssignmentMapper.buildActivity(abstractPage, state, task, assignment));
                } else {
                    activities.add(taskUnassignmentMapper.buildActivity(abstractPage, state, task, assignment));
                }
            }
        }

        List<TaskCompletion> taskCompletions = task.getCompletions();
        if(taskCompletions != null && !taskCompletions.isEmpty()) {
            for(TaskCompletion completion : taskCompletions) {
                activities.add(taskCompletionMapper.buildActivity(abstractPage, state, task, completion));
            }
        }

        DeletionActivity deletion = task.getDeletion();
        if(deletion != null) {
            // Only the presence of the deletion record matters; its contents are not passed to the
            // mapper.
            activities.add(taskDeletionMapper.buildActivity(abstractPage, state, task));
        }

        DueDateRecord currentDueDate = task.getCurrentDueDate();
        if(currentDueDate != null) {
            activities.addAll(generateDueDateActivities(abstractPage, state, task, currentDueDate));
        }

        List<DueDateRecord> dueDateHistoryRecords = task.getDueDateHistory();
        if(dueDateHistoryRecords != null && !dueDateHistoryRecords.isEmpty()) {
            for(DueDateRecord dueDateRecord : dueDateHistoryRecords) {
                activities.addAll(generateDueDateActivities(abstractPage, state, task, dueDateRecord));
            }
        }
        return activities;
    }

    private List<Activity> generateDueDateActivities(AbstractPage abstractPage, PageState state, PageTask task, DueDateRecord dueDateRecord) throws WorkflowUserException {
        List<Activity> activities = new ArrayList<>();
        // A record with no due date means the due date was removed, so it yields a deletion
        // activity instead of a due-date one.
        if(dueDateRecord.getDueDate() == null) {
            activities.add(taskDueDateDeletionMapper.buildActivity(abstractPage, state, task, dueDateRecord));
        } else {
            activities.add(taskDueDateMapper.buildActivity(abstractPage, state, task, dueDateRecord));

            // The expiry activity is added only when the record is both expired and has had its
            // expiry triggered. It is timestamped at the due date itself in milliseconds.
            if(dueDateRecord.isExpired() & dueDateRecord.isExpiryTriggered()) {
                activities.add(taskDueDateExpiryMapper.buildActivity(abstractPage, state, task, dueDateRecord.getDueDate().getTime()));
            }
        }
        return activities;
    }

}
